/*
 * Shows a purchase screen that, unless ConfigChecker.check returns true when the view is created,
 * fetches a promotional image from getProPic.php and makes that image the buy trigger. Tapping the
 * image stores the picture id and an incremented click count in preferences, then calls
 * togglePayPanel. The panel opens only after the presenter has delivered data through
 * showProEdition; the presenter is the host, cast in onAttach. Until that data arrives, a tap
 * disables the image and asks the presenter to load it. The card and photo views slide in and out
 * together through four animations, and their end callbacks set both views' visibility.
 */
package com.belribex.anycam.binding;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.cameras.faceycam.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.belribex.anycam.entity.ProEdition;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.belribex.lolicam.AnalyticsTracker;
import com.belribex.lolicam.ApiConfig;
import com.belribex.lolicam.BaseFragment;
import com.belribex.lolicam.ConfigChecker;
import com.belribex.lolicam.FeedCounter;
import com.belribex.lolicam.HttpCallback;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.belribex.lolicam.JsonParser2;
import com.belribex.lolicam.LoliCamApplication;
import com.belribex.lolicam.PaymentContract;
import com.belribex.lolicam.RequestParams;
import com.belribex.lolicam.SafeStatsSender;
import com.belribex.lolicam.BelribexPrefs;
import com.belribex.lolicam.entity.ProPicResult;

public class PaymentSubUIFragment extends BaseFragment
        implements View.OnClickListener, Animation.AnimationListener, PaymentContract.PaymentLogicListener {

    /**
     * Public static preference keys under which the image click handler stores the tapped picture
     * id and the incremented click count.
     */
    public static String imageIdKey = "mainpropicsimagidsave";
    public static String clickCountKey = "mainpropicsclick";
    private View cardView;
    public View photoView;
    public boolean loggedIn;
    /**
     * Set from the host in onAttach and nulled in onDestroyView, so every use below checks it for
     * null first.
     */
    private PaymentContract.PaymentLogicView presenter;
    private Animation showCardAnim;
    private Animation hideCardAnim;
    private Animation showPhotoAnim;
    private Animation hidePhotoAnim;
    private TextView labelText;
    private TextView priceText;
    private View wechatPayView;
    private View qqPayView;
    private View alipayView;
    private SimpleDraweeView proPicView;
    /**
     * Holds the result of ConfigChecker.check at view creation; when it is true the promo image is
     * never requested, so proPicView gets no click listener from this class.
     */
    private boolean isPro;
    /**
     * Stays null until showProEdition delivers data; togglePayPanel uses null to decide whether to
     * load data instead of opening the panel.
     */
    private ProEdition.ProEditionData proEditionData;
    /**
     * Public and read only by togglePayPanel, which reports it as the source of each toggle when
     * it is non-null.
     */
    public String startActivityFrom;
    /**
     * Id of the currently shown promo picture, stored as text; the image click handler reads this
     * field at click time, not when the listener is created.
     */
    String picId;

    public PaymentSubUIFragment() {
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host does not implement PaymentLogicView.
        presenter = (PaymentContract.PaymentLogicView) host;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.bn, container, false);
        // The bool resource and two string resources go to ConfigChecker.check; a false result
        // starts the promo image request below.
        isPro = ConfigChecker.check(getActivity(), getResources().getBoolean(R.bool.h), getResources().getString(R.string.am), getResources().getString(R.string.ao));

        if (!isPro) {
            RequestParams params = new RequestParams(getActivity());
            params.callback = new ProPicCallback();
            // ProPicCallback handles the response, and until its onSuccess runs the image has no
            // click listener from this class.
            ApiConfig.request(
                    ApiConfig.baseUrl + "lolicam/getProPic.php",
                    RequestParams.create(), params.callback);
        }

        view.findViewById(R.id.am).setOnClickListener(this);

        cardView = view.findViewById(R.id.fe);
        photoView = view.findViewById(R.id.fd);

        view.findViewById(R.id.le).setOnClickListener(this);

        // All four animations share this fragment as their listener; onAnimationEnd tells them
        // apart by object identity.
        showPhotoAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.s);
        showPhotoAnim.setAnimationListener(this);
        hidePhotoAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.v);
        hidePhotoAnim.setAnimationListener(this);

        showCardAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.o);
        showCardAnim.setAnimationListener(this);
        hideCardAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.q);
        hideCardAnim.setAnimationListener(this);

        labelText = (TextView) view.findViewById(R.id.gy);
        priceText = (TextView) view.findViewById(R.id.gx);

        view.findViewById(R.id.f5).setOnClickListener(this);
        view.findViewById(R.id.ex).setOnClickListener(this);
        view.findViewById(R.id.es).setOnClickListener(this);

        wechatPayView = view.findViewById(R.id.fi);
        qqPayView = view.findViewById(R.id.ff);
        alipayView = view.findViewById(R.id.f7);

        proPicView = (SimpleDraweeView) view.findViewById(R.id.ek);
        return view;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // After this, presenter calls from clicks or panel toggles are skipped, because each one
        // is guarded by a null check.
        presenter = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.am:
                getActivity().onBackPressed();
                break;
            case R.id.le:
                // Plays the hide animations; the views become invisible only when onAnimationEnd
                // runs.
                hidePayPanel();
                break;
            case R.id.es:
                if (presenter != null) {
                    try {
                        // A tracking failure is swallowed so the pay type is still selected; all
                        // three pay buttons log the same event and differ only in the number
                        // passed to selectPayType.
                        AnalyticsTracker.trackEvent(getActivity(), "pro_main_splash_order_click");
                    } catch (Exception e) {
                    }
                    presenter.selectPayType(1);
                }
                break;
            case R.id.ex:
                if (presenter != null) {
                    try {
                        AnalyticsTracker.trackEvent(getActivity(), "pro_main_splash_order_click");
                    } catch (Exception e) {
                    }
                    presenter.selectPayType(3);
                }
                break;
            case R.id.f5:
                if (presenter != null) {
                    try {
                        AnalyticsTracker.trackEvent(getActivity(), "pro_main_splash_order_click");
                    } catch (Exception e) {
                    }
                    presenter.selectPayType(2);
                }
                break;
            default:
                break;
        }
    }

    public final void togglePayPanel() {
        // The stats report comes before the network check, so it is sent even when the panel does
        // not open.
        if (startActivityFrom != null) {
            SafeStatsSender.reportQuietly(
                    getActivity(), "pro_pay_third_party_click", startActivityFrom);
        }
        if (!LoliCamApplication.isNetworkConnected()) {
            Toast.makeText(getContext(), R.string.d2, Toast.LENGTH_SHORT).show();
        } else if (photoView.getVisibility() != View.VISIBLE) {
            // On the first tap without data, the image is disabled to block repeat taps and the
            // presenter is asked to load. showProEdition or onBuyEnabled re-enables it, and the
            // user must tap again to open the panel.
            if (proEditionData == null) {
                if (proPicView != null) {
                    proPicView.setEnabled(false);
                }
                if (presenter != null) {
                    presenter.loadProData();
                }
            } else if (getResources().getBoolean(R.bool.h)) {
                if (presenter != null) {
                    presenter.selectPayType(4);
                }
            } else {
                // Clearing first stops any animation still running on each view before its show
                // animation starts.
                cardView.clearAnimation();
                cardView.startAnimation(showCardAnim);
                photoView.clearAnimation();
                photoView.startAnimation(showPhotoAnim);
            }
        }
    }

    public final void hidePayPanel() {
        // Unlike the show path, nothing is cleared here; both views end invisible as soon as
        // either hide animation finishes.
        cardView.startAnimation(hideCardAnim);
        photoView.startAnimation(hidePhotoAnim);
    }

    // **************************** AnimationListener ************************************************
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Whichever animation of a pair ends first sets the visibility of both views, for hiding
        // and for showing alike.
        if (animation == hideCardAnim || animation == hidePhotoAnim) {
            cardView.clearAnimation();
            cardView.setVisibility(View.INVISIBLE);

            photoView.clearAnimation();
            photoView.setVisibility(View.INVISIBLE);

        } else if (animation == showCardAnim || animation == showPhotoAnim) {
            cardView.setVisibility(View.VISIBLE);
            photoView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    // **************************** PaymentLogicListener *********************************************
    @Override
    public final void onCancelled() {
    }

    @Override
    public final void showProEdition(ProEdition.ProEditionData data) {
        // Stored first so that the next togglePayPanel opens the panel instead of loading again.
        proEditionData = data;

        priceText.setText(data.getPrice());

        // With no switch, the three payment option views keep whatever visibility they already
        // had.
        ProEdition.PaySwitch paySwitch = data.getPaySwitch();
        if (paySwitch != null) {
            wechatPayView.setVisibility(paySwitch.isWechatPay() ? View.VISIBLE : View.GONE);
            qqPayView.setVisibility(paySwitch.isQqPay() ? View.VISIBLE : View.GONE);
            alipayView.setVisibility(paySwitch.isAlipay() ? View.VISIBLE : View.GONE);
        }

        if (proPicView != null) {
            proPicView.setEnabled(true);
        }
    }

    @Override
    public final void onBuyEnabled() {
        if (proPicView != null) {
            proPicView.setEnabled(true);
        }
    }

    @Override
    public final void onDismiss() {
        hidePayPanel();
    }

    /** Shows the text (the signed-in account's label parts) in the panel's label. */
    public final void showTip(int resId) {
        // setText(int) looks resId up as a string resource, so the caller must pass a string
        // resource id.
        labelText.setText(resId);
    }

    @Override
    public final void onResult(int platform, int resultCode, String message) {
        // Only result code 0 acts, by removing the host fragment; other codes, the platform and
        // the message are ignored.
        switch (resultCode) {
            case 0:
                if (host != null) {
                    try {
                        // Any exception from the transaction is swallowed, including the
                        // IllegalStateException that commit throws after state has been saved.
                        fragmentManager.beginTransaction().remove(host).commit();
                    } catch (Exception e) {
                    }
                }
                break;
            default:
                break;
        }
    }

    // 加载会员宣传图的网络请求回调
    final class ProPicCallback extends HttpCallback {
        @Override
        public final void onStart() {
        }

        @Override
        public final void onSuccess(Object response) {
            // A null parse result leaves the image without a click listener and without a new
            // picture.
            ProPicResult proPicResult = JsonParser2.parse((String) response, ProPicResult.class);
            if (proPicResult != null) {
                Uri imageUri = Uri.parse(proPicResult.getData().getImage());

                //设置图片
                PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder().setUri(imageUri);
                // Auto-play starts animated images as soon as they finish loading.
                builder.setAutoPlayAnimations(true);
                DraweeController controller = builder.build();

                proPicView.setController(controller);

                // Concatenating with an empty string turns the id into text whatever its type.
                PaymentSubUIFragment.this.picId = "" + proPicResult.getData().getPicId();
                proPicView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        //保存当前点击了哪一张图片
                        BelribexPrefs.putString2(getActivity(), imageIdKey, picId);

                        //获取点击了多少次当前图片
                        int clickCount = FeedCounter.getClickCount(getActivity()) + 1;

                        // A tracking failure is ignored, so the count is still saved and the panel
                        // still toggled.
                        try {
                            AnalyticsTracker.trackEvent(getActivity(), "pro_main_splash_buy_click");
                        } catch (Exception e) {
                        }

                        BelribexPrefs.putInt2(getActivity(), clickCountKey, clickCount);
                        togglePayPanel();
                    }
                });
            }
        }

        @Override
        public final void onFailure(Exception e) {
        }

        @Override
        public final void onFinish() {
        }
    }

}
