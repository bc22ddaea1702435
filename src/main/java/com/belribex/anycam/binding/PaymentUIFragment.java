/*
 * Presents the main purchase screen: price texts, a login-status line, a buy button, and a
 * gradient header that forwards its touches to a banner pager built from five entries. The buy
 * button, or the status line once logged in, calls startPurchase. That method asks the presenter,
 * which is the host cast in onAttach, to load data until showProEdition has delivered it. After
 * that it slides in the card and photo views with paired animations. Pay buttons log the feed
 * count and the source to two trackers before passing a pay type to the presenter, and a result
 * code of 0 finishes the activity.
 */
package com.belribex.anycam.binding;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.cameras.faceycam.R;
import com.belribex.anycam.entity.ProEdition;
import com.belribex.lolicam.AppSettings;
import com.belribex.lolicam.BannerAdapter;
import com.belribex.lolicam.BaseFragment;
import com.belribex.lolicam.ConfigChecker;
import com.belribex.lolicam.EventLogger;
import com.belribex.lolicam.FeedCounter;
import com.belribex.lolicam.LoliCamApplication;
import com.belribex.lolicam.PaymentContract;
import com.belribex.lolicam.SafeStatsSender;
import com.belribex.lolicam.ShapeFactory;
import com.belribex.lolicam.widget.AutoScaleViewPager;

import java.util.ArrayList;
import java.util.List;

public class PaymentUIFragment extends BaseFragment
        implements View.OnClickListener, Animation.AnimationListener, PaymentContract.PaymentLogicListener {
    /**
     * Disabled while data loads and enabled again by showProEdition or onBuyEnabled.
     */
    private View buyButton;
    private View cardView;
    private View photoView;
    private PaymentContract.PaymentLogicView presenter;
    private Animation showCardAnim;
    private Animation hidePhotoAnim;
    private Animation showPhotoAnim;
    private Animation hideCardAnim;
    private TextView labelText;
    private TextView priceText;
    private View wechatPayView;
    private View qqPayView;
    private View alipayView;
    private ProEdition.ProEditionData proEditionData;
    private TextView discountPriceText;
    private TextView originPriceText;
    private TextView loginStatusText;
    private TextView singlePriceText;
    /**
     * Only ever set to true, by refreshLoginStatus when a bind id exists, so once true it stays
     * true for the life of this fragment.
     */
    private boolean loggedIn;

    /**
     * Assigned after the header's touch listener is installed; the listener reads it only when a
     * touch arrives, by which time onCreateView has set it.
     */
    AutoScaleViewPager bannerPager;

    /**
     * Read only for event reporting: a null value skips the buy-click report in startPurchase but
     * is still passed along with the pay-button events.
     */
    String startActivityFrom;

    public PaymentUIFragment() {
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host does not implement PaymentLogicView.
        presenter = (PaymentContract.PaymentLogicView) host;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.bo, container, false);

        cardView = view.findViewById(R.id.fe);
        photoView = view.findViewById(R.id.fd);

        // 顶部渐变背景
        ShapeFactory.Builder shapeBuilder = ShapeFactory.create();
        GradientDrawable.Orientation orientation = GradientDrawable.Orientation.TOP_BOTTOM;
        int topColor = getResources().getColor(R.color.er);
        int middleColor = getResources().getColor(R.color.ep);
        int bottomColor = getResources().getColor(R.color.eq);
        shapeBuilder.orientation = orientation;
        // The three colours, top, middle and bottom, make a vertical gradient that the builder
        // applies to the header view.
        shapeBuilder.colors = new int[]{topColor, middleColor, bottomColor};
        shapeBuilder.into(view.findViewById(R.id.i9));

        // 把触摸事件转交给轮播图
        view.findViewById(R.id.i9).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning the pager's result marks the touch as consumed whenever the pager
                // handles it, so swipes on the header reach the banner.
                return bannerPager.dispatchTouchEvent(motionEvent);
            }
        });

        buyButton = view.findViewById(R.id.lk);
        buyButton.setOnClickListener(this);
        view.findViewById(R.id.am).setOnClickListener(this);

        discountPriceText = (TextView) view.findViewById(R.id.lm);
        originPriceText = (TextView) view.findViewById(R.id.ll);
        loginStatusText = (TextView) view.findViewById(R.id.li);
        singlePriceText = (TextView) view.findViewById(R.id.ln);

        // When the bool resource is true, the login-status line is hidden and the price and status
        // texts get no click listener.
        if (getResources().getBoolean(R.bool.h)) {
            loginStatusText.setVisibility(View.GONE);
        } else {
            discountPriceText.setOnClickListener(this);
            originPriceText.setOnClickListener(this);
            loginStatusText.setOnClickListener(this);
        }
        // Runs before the banner setup and needs only loginStatusText, which is bound just above.
        refreshLoginStatus();

        // The values 1 through 5 are handed to BannerAdapter as its data list.
        List<Integer> bannerList = new ArrayList<>();
        bannerList.add(1);
        bannerList.add(2);
        bannerList.add(3);
        bannerList.add(4);
        bannerList.add(5);
        bannerPager = (AutoScaleViewPager) view.findViewById(R.id.mo);
        bannerPager.setOffscreenPageLimit(2);
        bannerPager.setBaseAdapter(
                new BannerAdapter(getContext(), bannerList)
        );

        view.findViewById(R.id.le).setOnClickListener(this);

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

        // FeedCounter is refreshed each time the view is created; the pay buttons later report its
        // feed count.
        FeedCounter.refresh(getActivity());
        return view;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // After this, presenter calls from clicks and from startPurchase are skipped, because each
        // one checks for null.
        presenter = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.am:
                getActivity().onBackPressed();
                break;
            case R.id.lk:
                startPurchase();
                break;
            case R.id.le:
                hidePayPanel();
                break;
            case R.id.li:
                // When logged in, the status line acts as a second buy button; otherwise it opens
                // the binding screen, and the status text changes only when refreshLoginStatus
                // runs again.
                if (loggedIn) {
                    startPurchase();
                } else {
                    BindingActivity.startForBinding(getActivity());
                }
                break;
            case R.id.es:
                if (presenter != null) {
                    // Each pay button logs the feed count and startActivityFrom to both trackers
                    // before selecting its type (es 1, f5 2, ex 3).
                    EventLogger.logEvent(getActivity(), "pro_order_feed_count", String.valueOf(FeedCounter.getFeedCount(getActivity())));
                    SafeStatsSender.reportQuietly(getActivity(), "pro_order_feed_count", String.valueOf(FeedCounter.getFeedCount(getActivity())));

                    EventLogger.logEvent(getActivity(), "pro_order_click", startActivityFrom);
                    SafeStatsSender.reportQuietly(getActivity(), "pro_order_click", startActivityFrom);
                    presenter.selectPayType(1);
                }
                break;
            case R.id.ex:
                if (presenter != null) {
                    EventLogger.logEvent(getActivity(), "pro_order_feed_count", String.valueOf(FeedCounter.getFeedCount(getActivity())));
                    SafeStatsSender.reportQuietly(getActivity(), "pro_order_feed_count", String.valueOf(FeedCounter.getFeedCount(getActivity())));

                    EventLogger.logEvent(getActivity(), "pro_order_click", startActivityFrom);
                    SafeStatsSender.reportQuietly(getActivity(), "pro_order_click", startActivityFrom);
                    presenter.selectPayType(3);
                }
                break;
            case R.id.f5:
                if (presenter != null) {
                    EventLogger.logEvent(getActivity(), "pro_order_feed_count", String.valueOf(FeedCounter.getFeedCount(getActivity())));
                    SafeStatsSender.reportQuietly(getActivity(), "pro_order_feed_count", String.valueOf(FeedCounter.getFeedCount(getActivity())));

                    EventLogger.logEvent(getActivity(), "pro_order_click", startActivityFrom);
                    SafeStatsSender.reportQuietly(getActivity(), "pro_order_click", startActivityFrom);
                    presenter.selectPayType(2);
                }
                break;
            default:
                break;
        }
    }

    public final void startPurchase() {
        // The buy-click report comes before the network check and is skipped when the source is
        // null.
        if (startActivityFrom != null) {
            EventLogger.logEvent(getActivity(), "pro_buy_click", startActivityFrom);
            SafeStatsSender.reportQuietly(getActivity(), "pro_buy_click", startActivityFrom);
        }
        if (!LoliCamApplication.isNetworkConnected()) {
            Toast.makeText(getContext(), R.string.d2, Toast.LENGTH_SHORT).show();
        } else if (proEditionData == null) {
            if (buyButton != null) {
                buyButton.setEnabled(false);
            }
            if (presenter != null) {
                presenter.loadProData();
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

    public final void refreshLoginStatus() {
        // An empty bind id leaves loggedIn unchanged, so the status line keeps the text it already
        // had.
        if (!ConfigChecker.getBindId(getActivity()).equals("")) {
            loggedIn = true;
        }
        if (loggedIn) {
            String status;
            // Bind type "1" selects one status string; any other value selects the other.
            if (ConfigChecker.getBindType(getActivity()).equals("1")) {
                status = getString(R.string.cv);
            } else {
                status = getString(R.string.cq);
            }

            String userType;
            // Any bind flag other than "0" picks the cu string, and "0" picks ct; the flag is read
            // through the application instance, not the activity.
            if (!AppSettings.getBindFlag(LoliCamApplication.instance).equals("0")) {
                userType = getString(R.string.cu);
            } else {
                userType = getString(R.string.ct);
            }

            String name = ConfigChecker.getBindName(getActivity());
            // Joined as status, full-width colon, account name, then user-type text, e.g. "WeChat：Ann (bound)".
            String label = status + "：" + name + userType;
            loginStatusText.setText(label);
        }
    }

    /**
     * Plays both hide animations and leaves the visibility change to onAnimationEnd.
     */
    final void hidePayPanel() {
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
        if (animation == hidePhotoAnim || animation == hideCardAnim) {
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
        proEditionData = data;

        // With an empty originPrice, only the single price is shown. Otherwise originPrice is
        // struck through beside the discount price: originPrice "30" with price "18" shows a
        // crossed-out "30" next to "18".
        String price = data.getPrice();
        String originPrice = data.getOriginPrice();

        if (priceText != null) {
            priceText.setText(price);
        }
        if (TextUtils.isEmpty(originPrice)) {
            if (originPriceText != null)
                originPriceText.setVisibility(View.GONE);
            if (discountPriceText != null)
                discountPriceText.setVisibility(View.GONE);
            if (singlePriceText != null)
                singlePriceText.setText(price);
        } else {
            if (originPriceText != null) {
                originPriceText.setText(originPrice);
                // Paint.setFlags replaces every paint flag with the strike-through flag rather
                // than adding it to the ones already set.
                originPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            }
            if (discountPriceText != null)
                discountPriceText.setText(price);
            if (singlePriceText != null)
                singlePriceText.setVisibility(View.GONE);
        }

        // Repeats the discount and origin updates from the branch above; the resulting text and
        // visibility are the same in either case.
        if (discountPriceText != null) {
            discountPriceText.setText(price);
        }
        if (originPriceText != null) {
            if (TextUtils.isEmpty(originPrice)) {
                originPriceText.setVisibility(View.GONE);
            } else {
                originPriceText.setText(originPrice);
                originPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }

        // With no switch, the three payment option views keep whatever visibility they already
        // had.
        ProEdition.PaySwitch paySwitch = data.getPaySwitch();
        if (paySwitch != null) {
            wechatPayView.setVisibility(paySwitch.isWechatPay() ? View.VISIBLE : View.GONE);
            qqPayView.setVisibility(paySwitch.isQqPay() ? View.VISIBLE : View.GONE);
            alipayView.setVisibility(paySwitch.isAlipay() ? View.VISIBLE : View.GONE);
        }

        // Enables the buy button again after startPurchase disabled it while the data loaded.
        if (buyButton != null) {
            buyButton.setEnabled(true);
        }
    }

    @Override
    public final void onBuyEnabled() {
        if (buyButton != null) {
            buyButton.setEnabled(true);
        }
    }

    @Override
    public final void onDismiss() {
        hidePayPanel();
    }

    @Override
    public final void onResult(int platform, int resultCode, String message) {
        // Only result code 0 finishes the host activity; other codes leave the screen open, and
        // the platform and the message are not used.
        switch (resultCode) {
            case 0:
                getActivity().finish();
                break;
            default:
                break;
        }

    }
}
