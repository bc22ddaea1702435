package com.belribex.lolicam;

import android.graphics.Color;

import com.belribex.lolicam.brush.ScrawlView;
import com.belribex.lolicam.brush.entity.ScrawlFile;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.List;

/**
 * Forwards scrawl panel actions to the ScrawlView. The handlers expect editorFragment and its
 * scrawl fragment to be set.
 */
final class CutpasteActivity$14 implements ScrawlPanel.ScrawlPanelListener {
    final CutpasteActivity activity;

    CutpasteActivity$14(CutpasteActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPenSelected() {
        this.activity.editorFragment.undoScrawl();
        this.activity.editorFragment.setScrawlEnabled(false);
        CutpasteActivity.access$1600(this.activity, this.activity.selectedTab);
    }

    @Override
    public final void onEraserSelected() {
        CutpasteActivity activity = this.activity;
        ScrawlViewFragment scrawlFragment = activity.editorFragment.scrawlFragment;
        ScrawlView scrawlView = scrawlFragment.scrawlView;
        // redoList holds the visible paths and undoStack holds the undone ones (see
        // onUndoClicked). The index moves to the last visible path, e.g. 5 paths give 4.
        if (scrawlView.redoList != null && scrawlView.redoList.size() > 0) {
            scrawlView.historyIndex = scrawlView.redoList.size() - 1;
        }

        if (scrawlView.undoStack != null) {
            // Discarding the undone paths means nothing can be redone after this point.
            scrawlView.undoStack.clear();
            scrawlView.hasRedo();
        }

        scrawlView.hasUndo();
        // Records the pen types drawn so far before drawing is switched off.
        activity.usedItemKeys = scrawlFragment.scrawlView.getDrawPensType();
        activity.editorFragment.setScrawlEnabled(false);
        CutpasteActivity.access$1600(activity, activity.selectedTab);
    }

    @Override
    public final void onClearConfirmed() {
        ScrawlView scrawlView = this.activity.editorFragment.scrawlFragment.scrawlView;
        scrawlView.currentPath = null;
        // -1 means no history entry. Both canvases are wiped with clearPaint after the lists are
        // emptied.
        scrawlView.historyIndex = -1;
        if (scrawlView.redoList != null) {
            scrawlView.redoList.clear();
        }

        if (scrawlView.undoStack != null) {
            scrawlView.undoStack.clear();
        }

        if (scrawlView.cacheCanvas != null) {
            scrawlView.cacheCanvas.drawPaint(scrawlView.clearPaint);
        }

        if (scrawlView.drawCanvas != null) {
            scrawlView.drawCanvas.drawPaint(scrawlView.clearPaint);
        }

        scrawlView.invalidate();
    }

    @Override
    public final void onUndoClicked() {
        ScrawlStack scrawlStack;
        Object obj;
        ScrawlView scrawlView = this.activity.editorFragment.scrawlFragment.scrawlView;
        if (scrawlView.hasUndo()) {
            // Undo moves the newest visible path onto undoStack. If undoStack is null, the path is
            // still removed and cannot be redone.
            if (scrawlView.redoList != null && scrawlView.redoList.size() > 0) {
                if (scrawlView.undoStack != null) {
                    scrawlStack = scrawlView.undoStack;
                    obj = scrawlView.redoList.get(scrawlView.redoList.size() - 1);
                    scrawlStack.items.add(obj);
                }

                scrawlView.redoList.remove(scrawlView.redoList.size() - 1);
            }

            scrawlView.hasUndo();
            // Marks the view for redraw after the path lists change.
            scrawlView.dirty = true;
            scrawlView.invalidate();
        }
    }

    @Override
    public final void onRedoClicked() {
        ScrawlStack scrawlStack;
        ScrawlView scrawlView = this.activity.editorFragment.scrawlFragment.scrawlView;
        if (scrawlView.hasRedo()) {
            // Redo copies the top of undoStack to the end of redoList first and then pops it. If
            // redoList is null, the entry is popped and lost.
            if (!(scrawlView.undoStack == null || scrawlView.undoStack.isEmpty())) {
                if (scrawlView.redoList != null) {
                    List paths = scrawlView.redoList;
                    scrawlStack = scrawlView.undoStack;

                    if (scrawlStack.isEmpty()) {
                        throw new EmptyStackException();
                    }

                    paths.add(scrawlStack.items.get(scrawlStack.items.size() - 1));
                }

                scrawlStack = scrawlView.undoStack;

                if (scrawlStack.isEmpty()) {
                    throw new EmptyStackException();
                }

                scrawlStack.items.remove(scrawlStack.items.size() - 1);
            }

            scrawlView.hasRedo();
            scrawlView.dirty = true;
            scrawlView.invalidate();
        }
    }

    @Override
    public final void onSizeSelected(int i) {
        this.activity.editorFragment.scrawlFragment.scrawlView.setWidthPosition(i);
    }

    @Override
    public final void onFileSelected(ScrawlFile scrawlFile) {
        ScrawlView scrawlView;
        ScrawlViewFragment scrawlFragment;
        // For each group below, every scale factor yields one entry, e.g. width 10 with scales
        // [0.5, 1, 2] gives [5, 10, 20]. The int casts truncate, so 7 * 0.5 gives 3.
        int shadowColorValue = 0;
        scrawlFragment = this.activity.editorFragment.scrawlFragment;
        ArrayList imageNames = new ArrayList();
        ArrayList lineWidths = new ArrayList();
        ArrayList strokeWidths = new ArrayList();
        ArrayList imageWidths = new ArrayList();
        ArrayList dashedWidths = new ArrayList();
        ArrayList dashedSpacings = new ArrayList();
        ArrayList shadowRadii = new ArrayList();
        ArrayList imageSpacings = new ArrayList();
        String bgImageName;
        int strokeColor;
        int lineColor;
        boolean rotation;
        String brushName;
        // A null file leaves every list empty and every colour 0, which leaves the view with no
        // lines and no stroke.
        if (scrawlFile != null) {
            List<Float> scale = scrawlFile.getScale();
            brushName = scrawlFile.getBrushName();
            if (scrawlFile.getLines() != null) {
                lineWidths.clear();
                dashedSpacings.clear();
                dashedWidths.clear();
                shadowRadii.clear();
                int width = scrawlFile.getLines().getWidth();
                int dashedSpacing = scrawlFile.getLines().getDashedSpacing();
                int dashedWidth = scrawlFile.getLines().getDashedWidth();
                int shadowRadius = scrawlFile.getLines().getShadowRadius();
                String color = scrawlFile.getLines().getColor();
                String shadowColor = scrawlFile.getLines().getShadowColor();
                bgImageName = scrawlFile.getLines().getBgImageName();

                // Each size step scales the base dimensions by its factor
                for (int i2 = 0; i2 < scale.size(); i2++) {
                    lineWidths.add(Integer.valueOf((int) (((float) width) * scale.get(i2).floatValue())));
                    dashedSpacings.add(Integer.valueOf((int) (((float) dashedSpacing) * scale.get(i2).floatValue())));
                    dashedWidths.add(Integer.valueOf((int) (((float) dashedWidth) * scale.get(i2).floatValue())));
                    shadowRadii.add(Integer.valueOf((int) (((float) shadowRadius) * scale.get(i2).floatValue())));
                }

                // A missing or empty colour string yields 0, which is fully transparent.
                // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
                if (color != null && !color.isEmpty()) {
                    lineColor = Color.parseColor(color);
                } else {
                    lineColor = 0;
                }

                if (shadowColor != null && !shadowColor.isEmpty()) {
                    shadowColorValue = Color.parseColor(shadowColor);
                } else {
                    shadowColorValue = 0;
                }
            } else {
                bgImageName = null;
                shadowColorValue = 0;
                lineColor = 0;
            }

            if (scrawlFile.getTroke() != null) {
                strokeWidths.clear();
                int width2 = scrawlFile.getTroke().getWidth();
                String str = scrawlFile.getTroke().getColor();

                for (int i2 = 0; i2 < scale.size(); i2++) {
                    strokeWidths.add(Integer.valueOf((int) (((float) width2) * scale.get(i2).floatValue())));
                }

                if (str != null && !str.isEmpty()) {
                    strokeColor = Color.parseColor(str);
                } else {
                    strokeColor = 0;
                }
            } else {
                strokeColor = 0;
            }

            if (scrawlFile.getImage() != null) {
                imageWidths.clear();
                imageNames.clear();
                int width3 = scrawlFile.getImage().getWidth();
                int spacing = scrawlFile.getImage().getSpacing();

                for (int i3 = 0; i3 < scale.size(); i3++) {
                    imageWidths.add(Integer.valueOf((int) (((float) width3) * scale.get(i3).floatValue())));
                    // Image spacings stay as floats, unlike the widths, so no truncation happens
                    // here.
                    imageSpacings.add(Float.valueOf(((float) spacing) * scale.get(i3).floatValue()));
                }

                // Image names are copied unscaled, and the rotation flag comes straight from the
                // file.
                imageNames.addAll(scrawlFile.getImage().getName());
                rotation = scrawlFile.getImage().isRotation();
            } else {
                rotation = false;
            }
        } else {
            rotation = false;
            brushName = null;
            bgImageName = null;
            lineColor = 0;
            strokeColor = 0;
        }

        scrawlView = scrawlFragment.scrawlView;
        // Every field is reset before the new values are set, so nothing from the previous brush
        // survives. zoom, pattern and dirty are not set again in this method.
        scrawlView.lineIndex = 0;
        scrawlView.strokeIndex = 0;
        scrawlView.imageIndex = 0;
        scrawlView.lineColor = 0;
        scrawlView.strokeColor = 0;
        scrawlView.shadowIndex = 0;
        scrawlView.shadowColor = 0;
        scrawlView.imageRotation = false;
        scrawlView.hasStroke = false;
        scrawlView.hasLines = false;
        scrawlView.dirty = false;
        scrawlView.zoom = 0.0F;
        scrawlView.bgBitmap = null;
        scrawlView.pattern = null;
        scrawlView.imageNames.clear();
        scrawlView.brushName = brushName;
        scrawlView.lineColor = lineColor;
        scrawlView.shadowColor = shadowColorValue;
        scrawlView.bgBitmap = ScrawlBitmaps.loadBackground(scrawlView.context, bgImageName);
        scrawlView.strokeColor = strokeColor;
        scrawlView.imageRotation = rotation;
        scrawlView.lineWidths.clear();
        scrawlView.lineWidths.addAll(lineWidths);
        scrawlView.strokeWidths.clear();
        scrawlView.strokeWidths.addAll(strokeWidths);
        scrawlView.imageWidths.clear();
        scrawlView.imageWidths.addAll(imageWidths);
        scrawlView.imageNames.clear();
        scrawlView.imageNames.addAll(imageNames);
        scrawlView.shadowRadii.clear();
        scrawlView.shadowRadii.addAll(shadowRadii);
        scrawlView.dashedWidths.clear();
        scrawlView.dashedWidths.addAll(dashedWidths);
        scrawlView.dashedSpacings.clear();
        scrawlView.dashedSpacings.addAll(dashedSpacings);
        scrawlView.imageSpacings.clear();
        scrawlView.imageSpacings.addAll(imageSpacings);
        // These flags turn on only when the scale list has at least one factor, so an empty scale
        // list disables lines and stroke even if the file defines them.
        if (strokeWidths.size() > 0) {
            scrawlView.hasStroke = true;
        }

        if (lineWidths.size() > 0) {
            scrawlView.hasLines = true;
        }
    }
}
