/*
 * Shows an angle ruler with cancel, confirm and reset controls for a rotation. The ruler reports
 * absolute angles; the fragment keeps the last one in currentAngle and forwards only the change
 * since then, so callback receives deltas that add up to the total. Cancel and reset hand back the
 * negative of that total to undo it, and showing the fragment again stops the ruler and sets both
 * the ruler and currentAngle to zero.
 */
package com.belribex.lolicam;

import android.graphics.drawable.GradientDrawable;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cameras.faceycam.R;
import com.belribex.lolicam.widget.RotateAngleRuler;

public class RotationFragment extends BaseFragment implements View.OnClickListener {
    private RotateAngleRuler ruler;
    private ConstraintLayout cancelLayout;
    private ConstraintLayout confirmLayout;
    private RelativeLayout bottomLayout;
    TextView angleText;
    private ImageView resetButton;

    public interface RotateCallback {
        void onAngleChanged(float rotatedAngle);

        void onCancel(float rotatedAngle);

        void onConfirm();
    }

    /**
     * Last absolute angle the ruler reported; every delta sent to callback is measured from it. It
     * is zeroed by reset and each time the fragment is shown again.
     */
    float currentAngle;
    /**
     * May be null; every use checks it first, and without it reset does nothing at all.
     */
    RotateCallback callback;

    public static RotationFragment newInstance() {
        return new RotationFragment();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View contentView = inflater.inflate(R.layout.bd, container, false);
        ruler = (RotateAngleRuler) contentView.findViewById(R.id.i_);
        cancelLayout = (ConstraintLayout) contentView.findViewById(R.id.bn);
        confirmLayout = (ConstraintLayout) contentView.findViewById(R.id.bv);
        bottomLayout = (RelativeLayout) contentView.findViewById(R.id.hq);
        angleText = (TextView) contentView.findViewById(R.id.lb);
        resetButton = (ImageView) contentView.findViewById(R.id.ey);
        // The bottom bar, reset button and ruler cursor get drawables from ShapeFactory, with
        // colors, corner radii and stroke width taken from resources.
        ShapeFactory.Builder b = ShapeFactory.create().solidColor(getActivity().getResources().getColor(R.color.fn));
        b.cornerRadius = getActivity().getResources().getInteger(R.integer.ad);
        b.stroke(getActivity(), getActivity().getResources().getInteger(R.integer.ae),
                getActivity().getResources().getColor(R.color.fo)).into(bottomLayout);

        ShapeFactory.Builder b1 = ShapeFactory.create().solidColor(getActivity().getResources().getColor(R.color.fr));
        b1.cornerRadius = getActivity().getResources().getInteger(R.integer.ad);
        b1.into(resetButton);
        ShapeFactory.Builder builder3 = ShapeFactory.create().gradient(GradientDrawable.Orientation.TL_BR,
                getActivity().getResources().getColor(R.color.fq),
                getActivity().getResources().getColor(R.color.fp));
        builder3.cornerRadius = getActivity().getResources().getInteger(R.integer.af);
        GradientDrawable icon3 = builder3.build();
        ruler.setCursorDrawable(icon3);
        ruler.setCallback(new RulerCallbackHolder.RulerCallback() {
            @Override
            public final void onAngleChanged(float angle) {
                // Example: a move from 10 to 12.5 sends a delta of 2.5, while the label shows the
                // absolute 12.5; currentAngle is updated only after the callback, so the delta is
                // measured against the previous value.
                float rotateAngle = angle - currentAngle;
                angleText.setText(String.format(getResources().getString(R.string.aj), String.valueOf(angle)));
                if (callback != null) {
                    callback.onAngleChanged(rotateAngle);
                }
                currentAngle = angle;
            }
        });

        confirmLayout.setOnClickListener(this);
        cancelLayout.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        return contentView;
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            ruler.scroller.stop();
            currentAngle = 0;
            ruler.setCurrentScale(0.0f);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bn:
                // Hides first, then passes -currentAngle (for example -12.5 after a turn to 12.5)
                // to undo the deltas sent so far; currentAngle itself is reset only when the
                // fragment is shown again.
                hideFragment(this);
                if (callback != null) {
                    callback.onCancel(-currentAngle);
                }
                break;
            case R.id.bv:
                // Keeps the deltas already sent and passes no angle.
                hideFragment(this);
                if (callback != null) {
                    callback.onConfirm();
                }
                break;
            case R.id.ey:
                if (callback != null) {
                    // Stops any scrolling, then sends the undoing delta through onAngleChanged
                    // rather than onCancel, so the fragment stays open.
                    ruler.scroller.stop();
                    callback.onAngleChanged(-currentAngle);
                    // currentAngle is zeroed before setCurrentScale, so if the ruler reports 0
                    // back, the computed delta is 0 and the undo is not applied twice.
                    currentAngle = 0;
                    ruler.setCurrentScale(0.0f);
                }
                break;
        }
    }

}
