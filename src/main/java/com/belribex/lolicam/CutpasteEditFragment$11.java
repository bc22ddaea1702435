package com.belribex.lolicam;

import android.view.View;

final class CutpasteEditFragment$11 implements View.OnClickListener {
    final CutpasteEditFragment fragment;
    CutpasteEditFragment$11(CutpasteEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {

        //旋转图片
        StickerController sticker = fragment.selectedSticker;
        // The current point is the sticker centre moved by its offset, so rotation is measured at
        // that moved point.
        sticker.currentPoint.set(sticker.centerPoint.x + sticker.offsetX, sticker.centerPoint.y + sticker.offsetY);
        if (sticker.view != null) {
            // Half the view diagonal. For a 300x400 view this is sqrt((90000+160000)/4) = 250.
            float originalDistance = (float) Math.sqrt((sticker.view.getWidth() * sticker.view.getWidth()
                    + sticker.view.getHeight() * sticker.view.getHeight()) / 4.0F);
            float currentDistance = (float) Math.sqrt((sticker.currentPoint.x - sticker.pivotPoint.x) * (sticker.currentPoint.x - sticker.pivotPoint.x)
                    + (sticker.currentPoint.y - sticker.pivotPoint.y) * (sticker.currentPoint.y - sticker.pivotPoint.y));
            double b = StickerController.distance(sticker.prevPoint.x, sticker.prevPoint.y, sticker.pivotPoint.x, sticker.pivotPoint.y);
            double c = StickerController.distance(sticker.currentPoint.x, sticker.currentPoint.y, sticker.prevPoint.x, sticker.prevPoint.y);
            double a = StickerController.distance(sticker.currentPoint.x, sticker.currentPoint.y, sticker.pivotPoint.x, sticker.pivotPoint.y);
            // Law of cosines for the angle at the pivot between the previous and current points.
            // Rounding can push it just over 1, where acos would return NaN, so it is clamped.
            double cosA = (a * a + b * b - c * c) / (2.0D * b * a);
            if (cosA > 1.0D) {
                cosA = 1.0D;
            }

            float acosA = (float) Math.acos(cosA);
            float preX = sticker.prevPoint.x;
            int tmp = sticker.pivotPoint.x;
            float curX = sticker.currentPoint.x;
            int tmpX = sticker.pivotPoint.x;
            float preY = sticker.prevPoint.y;
            int tmpY = sticker.pivotPoint.y;
            float curY = sticker.currentPoint.y;
            int tmpCurY = sticker.pivotPoint.y;


            // The previous point becomes the current one, so the next pass measures from here.
            sticker.prevPoint.x = sticker.currentPoint.x;
            sticker.prevPoint.y = sticker.currentPoint.y;
            // The net angle change is zero. The angle steps 0.02 one way and back in two 0.01
            // steps, rotating the view each time, e.g. 1.00 -> 0.98 -> 0.99 -> 1.00.
            if (sticker.clockwise) {
                sticker.angle -= 0.02F;
                sticker.rotate(sticker.view, sticker.angle);
                sticker.angle += 0.01F;
                sticker.rotate(sticker.view, sticker.angle);
                sticker.angle += 0.01F;
                sticker.rotate(sticker.view, sticker.angle);
            } else {
                sticker.angle += 0.02F;
                sticker.rotate(sticker.view, sticker.angle);
                sticker.angle -= 0.01F;
                sticker.rotate(sticker.view, sticker.angle);
                sticker.angle -= 0.01F;
                sticker.rotate(sticker.view, sticker.angle);
            }

            // Message 7 is posted only when a view exists, and rotating is cleared after it.
            sticker.handler.sendEmptyMessage(7);
            sticker.rotating = false;
        }


    }
}
