/*
 * Builds the brush controls panel: it inflates the layout, gives each of the four size icons a
 * selected and a normal shape, starts with undo and redo disabled and size two selected, and fills
 * a horizontal list with scrawl files parsed from a JSON asset. Taps arrive in onClick. Done and
 * Cancel hide the panel. Clear asks for confirmation first. Size taps go through selectSize, which
 * keeps the current level in selectedSize. The undo and redo icons only show state that the owner
 * sets through setUndoEnabled and setRedoEnabled.
 */
package com.belribex.lolicam;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cameras.faceycam.R;
import com.belribex.lolicam.brush.entity.ScrawlFile;

import java.util.List;
import com.google.gson.Gson;

/**
 * Panel with Cancel, Done, four brush sizes, undo, redo, clear and a horizontal list of scrawl
 * files. Every choice goes to the public listener field. Each call checks that field for null, so
 * with no listener set a click only changes the panel itself.
 */
public class BrushPanelFragment extends BaseFragment implements View.OnClickListener {

    private static final int SIZE_ONE = 1;
    private static final int SIZE_TWO = 2;
    private static final int SIZE_THREE = 3;
    private static final int SIZE_FOUR = 4;

    /**
     * Horizontal list of scrawl files; it gets an adapter and items only when the R.bool.m
     * resource is true.
     */
    private RecyclerView fileList;

    /**
     * Callbacks out of the panel, always called through the nullable listener field;
     * onFileSelected is not called by this class, but the adapter is given this fragment.
     */
    public interface ScrawlPanelListener {
        void onCancelClicked();
        void onSizeSelected(int brushLevel);
        void onFileSelected(ScrawlFile scrawlFile);
        void onDoneClicked();
        void onClearConfirmed();
        void onUndoClicked();
        void onRedoClicked();
    }

    public static BrushPanelFragment newInstance() {
        return new BrushPanelFragment();
    }

    private ImageView undoIcon;
    private ImageView redoIcon;

    private ImageView sizeOneIcon;
    private ImageView sizeTwoIcon;
    private ImageView sizeThreeIcon;
    private ImageView sizeFourIcon;

    private ConstraintLayout cancelLayout;
    private ConstraintLayout doneLayout;

    private ConstraintLayout sizeOneLayout;
    private ConstraintLayout sizeTwoLayout;
    private ConstraintLayout sizeThreeLayout;
    private ConstraintLayout sizeFourLayout;

    private ConstraintLayout undoLayout;
    private ConstraintLayout redoLayout;

    private ConstraintLayout clearLayout;

    /**
     * Built on the first clear tap and reused after that, so its text and button listener are set
     * up once.
     */
    private ConfirmDialog clearDialog;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // Inflated with attachToRoot false, so the view comes back unattached for the caller to
        // add.
        View view = inflater.inflate(R.layout.be, container, false);

        // Every lookup has to run before the shape, enable and select calls below, because those
        // calls use these fields.
        undoIcon = (ImageView) view.findViewById(R.id.f0);
        redoIcon = (ImageView) view.findViewById(R.id.ez);

        sizeOneIcon = (ImageView) view.findViewById(R.id.f4);
        sizeTwoIcon = (ImageView) view.findViewById(R.id.f3);
        sizeThreeIcon = (ImageView) view.findViewById(R.id.f2);
        sizeFourIcon = (ImageView) view.findViewById(R.id.f1);

        clearLayout = (ConstraintLayout) view.findViewById(R.id.bo);
        cancelLayout = (ConstraintLayout) view.findViewById(R.id.bn);
        doneLayout = (ConstraintLayout) view.findViewById(R.id.bv);

        sizeOneLayout = (ConstraintLayout) view.findViewById(R.id.bu);
        sizeTwoLayout = (ConstraintLayout) view.findViewById(R.id.bt);
        sizeThreeLayout = (ConstraintLayout) view.findViewById(R.id.bs);
        sizeFourLayout = (ConstraintLayout) view.findViewById(R.id.br);

        undoLayout = (ConstraintLayout) view.findViewById(R.id.bq);
        redoLayout = (ConstraintLayout) view.findViewById(R.id.bp);

        fileList = (RecyclerView) view.findViewById(R.id.id);

        // Selected state uses a gradient shape, unselected state a solid shape; corner radius differs per size.
        ShapeFactory.ShapeState shapeState1 = ShapeFactory.newState().selected(
                ShapeFactory.create().gradient(GradientDrawable.Orientation.TL_BR
                                , getActivity().getResources().getColor(R.color.bd)
                                , getActivity().getResources().getColor(R.color.bc))
                        .stroke(getActivity(), getStrokeWidth(getActivity()),
                                getActivity().getResources().getColor(R.color.g4))
                        .cornerRadius(getActivity(), (float) getActivity().getResources().getInteger(R.integer.an)).build()
        );
        shapeState1.normal = ShapeFactory.create().solidColor(getActivity(), R.color.g1)
                .stroke(
                        getActivity(), getStrokeWidth(getActivity()),
                        getActivity().getResources().getColor(R.color.g3))
                .cornerRadius(getActivity(), (float) getActivity().getResources().getInteger(R.integer.an)).build();
        shapeState1.applyTo(sizeOneIcon);


        // The other three sizes repeat the same gradient and solid pair, and differ only in the
        // corner-radius integer resource (am, al, ak).
        ShapeFactory.ShapeState shapeState2 = ShapeFactory.newState().selected(
                ShapeFactory.create().gradient(GradientDrawable.Orientation.TL_BR
                                , getActivity().getResources().getColor(R.color.bd)
                                , getActivity().getResources().getColor(R.color.bc))
                        .stroke(getActivity(), getStrokeWidth(getActivity()),
                                getActivity().getResources().getColor(R.color.g4))
                        .cornerRadius(getActivity(), (float) getActivity().getResources().getInteger(R.integer.am)).build()
        );
        shapeState2.normal = ShapeFactory.create().solidColor(getActivity(), R.color.g1)
                .stroke(
                        getActivity(), getStrokeWidth(getActivity()),
                        getActivity().getResources().getColor(R.color.g3))
                .cornerRadius(getActivity(), (float) getActivity().getResources().getInteger(R.integer.am)).build();
        shapeState2.applyTo(sizeTwoIcon);

        ShapeFactory.ShapeState shapeState3 = ShapeFactory.newState().selected(
                ShapeFactory.create().gradient(GradientDrawable.Orientation.TL_BR
                                , getActivity().getResources().getColor(R.color.bd)
                                , getActivity().getResources().getColor(R.color.bc))
                        .stroke(getActivity(), getStrokeWidth(getActivity()),
                                getActivity().getResources().getColor(R.color.g4))
                        .cornerRadius(getActivity(), (float) getActivity().getResources().getInteger(R.integer.al)).build()
        );
        shapeState3.normal = ShapeFactory.create().solidColor(getActivity(), R.color.g1)
                .stroke(
                        getActivity(), getStrokeWidth(getActivity()),
                        getActivity().getResources().getColor(R.color.g3))
                .cornerRadius(getActivity(), (float) getActivity().getResources().getInteger(R.integer.al)).build();
        shapeState3.applyTo(sizeThreeIcon);

        ShapeFactory.ShapeState shapeState4 = ShapeFactory.newState().selected(
                ShapeFactory.create().gradient(GradientDrawable.Orientation.TL_BR
                                , getActivity().getResources().getColor(R.color.bd)
                                , getActivity().getResources().getColor(R.color.bc))
                        .stroke(getActivity(), getStrokeWidth(getActivity()),
                                getActivity().getResources().getColor(R.color.g4))
                        .cornerRadius(getActivity(), (float) getActivity().getResources().getInteger(R.integer.ak)).build()
        );
        shapeState4.normal = ShapeFactory.create().solidColor(getActivity(), R.color.g1)
                .stroke(
                        getActivity(), getStrokeWidth(getActivity()),
                        getActivity().getResources().getColor(R.color.g3))
                .cornerRadius(getActivity(), (float) getActivity().getResources().getInteger(R.integer.ak)).build();
        shapeState4.applyTo(sizeFourIcon);

        // Undo and redo start disabled; only the owner's later setter calls turn them on.
        setUndoEnabled(false);
        setRedoEnabled(false);

        // selectedSize is still -1 here, so this call passes the early return; if listener is
        // already set, it receives onSizeSelected(1).
        selectSize(SIZE_TWO);



        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        fileList.setLayoutManager(linearLayoutManager);
        // With no item animator, adapter updates change rows without animation.
        fileList.setItemAnimator(null);
        // When this resource is false, the list gets no adapter and no button gets a click
        // listener, so the panel shows but does not react and adapter stays null.
        if (LoliCamApplication.instance.getResources().getBoolean(R.bool.m)) {
            adapter = new ScrawlAdapter(this, getActivity());
            fileList.setAdapter(adapter);
            int spaceHorizontal = DensityUtil.dpToPx(getActivity(), 0f);
            int decorationWidth = DensityUtil.dpToPx(getActivity(), 5f);
            fileList.addItemDecoration(new SpaceItemDecoration(decorationWidth, 0, decorationWidth, 0, spaceHorizontal, spaceHorizontal));
            // A missing or unreadable asset yields null bytes, which become an empty string
            // instead of failing at the String constructor.
            byte[] jsonBytes = AssetUtils.readBytes(getActivity(), "scrawl/scrawlFile.wf");
            String json = jsonBytes == null ? "" : new String(jsonBytes);
            Gson parser = new Gson();
            // ScrawlFileListToken supplies the generic List<ScrawlFile> type that Gson needs; the
            // parsed result goes to the adapter as is.
            List<ScrawlFile> templates = parser.fromJson(json, new ScrawlFileListToken().type);
            adapter.setItems(templates, true);

            // Each button routes to onClick below, which tells them apart by view id.
            cancelLayout.setOnClickListener(this);
            doneLayout.setOnClickListener(this);
            undoLayout.setOnClickListener(this);
            redoLayout.setOnClickListener(this);
            sizeOneLayout.setOnClickListener(this);
            sizeTwoLayout.setOnClickListener(this);
            sizeThreeLayout.setOnClickListener(this);
            sizeFourLayout.setOnClickListener(this);
            clearLayout.setOnClickListener(this);
        }
        return view;
    }

    /**
     * Outline width of the size icons, in dp.
     */
    private float getStrokeWidth(Context context) {
        // The context is not used; every call returns the same width.
        return 1.0f;
    }

    /**
     * Needs onCreateView to have run and the fragment to be attached, because it uses undoIcon and
     * getActivity(); each state also swaps the icon drawable.
     */
    public final void setUndoEnabled(boolean enabled) {
        if (enabled) {
            undoIcon.setEnabled(true);
            undoIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.gk));
        } else {
            undoIcon.setEnabled(false);
            undoIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.gj));
        }
    }

    /**
     * Same rules as setUndoEnabled, applied to the redo icon.
     */
    public final void setRedoEnabled(boolean enabled) {
        if (enabled) {
            redoIcon.setEnabled(true);
            redoIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.gi));
        } else {
            redoIcon.setEnabled(false);
            redoIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.gh));
        }
    }

    /**
     * -1 matches no size level, so the first selectSize call always runs through.
     */
    private int selectedSize = -1;

    // Size levels 1..4 are reported to the listener as 0..3.
    private void selectSize(int level) {
        // Reselecting the current size stops here, so the listener never gets the same level twice
        // in a row.
        if (selectedSize == level) {
            return;
        }
        selectedSize = level;

        // All four are cleared before one is set, so at most one icon is selected; a level outside
        // 1..4 leaves none selected and sends no callback.
        sizeOneIcon.setSelected(false);
        sizeTwoIcon.setSelected(false);
        sizeThreeIcon.setSelected(false);
        sizeFourIcon.setSelected(false);

        switch (level) {
            case SIZE_ONE:
                sizeOneIcon.setSelected(true);
                if (listener != null) {
                    listener.onSizeSelected(0);
                }
                break;
            // Example: moving from size one to two clears one above, selects two here and sends 1
            // to the listener.
            case SIZE_TWO:
                sizeTwoIcon.setSelected(true);
                if (listener != null) {
                    listener.onSizeSelected(1);
                }
                break;
            case SIZE_THREE:
                sizeThreeIcon.setSelected(true);
                if (listener != null) {
                    listener.onSizeSelected(2);
                }
                break;
            case SIZE_FOUR:
                sizeFourIcon.setSelected(true);
                if (listener != null) {
                    listener.onSizeSelected(3);
                }
                break;
        }
    }

    /**
     * Public and null unless R.bool.m is true.
     */
    public ScrawlAdapter adapter;
    /**
     * Set by the owner; every use checks it for null, so the panel works without one.
     */
    public ScrawlPanelListener listener;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bo:
                if (clearDialog == null) {
                    String tips = getActivity().getResources().getString(R.string.b5);
                    clearDialog = new ConfirmDialog(getActivity(), tips);
                    // The listener field is read when the dialog button is tapped, not when the
                    // dialog is built, so a listener set later still gets onClearConfirmed.
                    clearDialog.negativeListener = new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            if (listener != null) {
                                listener.onClearConfirmed();
                            }
                        }
                    };
                }
                // Each clear tap shows the same dialog instance.
                clearDialog.show();
                break;
            case R.id.bv:
                // Done and Cancel close the panel before notifying the listener.
                // The size, undo and redo buttons leave the panel open.
                hideFragment(this);
                if (listener != null) {
                    listener.onDoneClicked();
                }
                break;
            case R.id.bn:
                hideFragment(this);
                if (listener != null) {
                    listener.onCancelClicked();
                }
                break;
            // Only forwards the tap; the undo and redo icons change only when the owner calls the
            // setters.
            case R.id.bq:
                if (listener != null) {
                    listener.onUndoClicked();
                }
                break;
            case R.id.bp:
                if (listener != null) {
                    listener.onRedoClicked();
                }
                break;
            // Size taps go through selectSize, which updates the icons and reports the level
            // counted from zero.
            case R.id.bu:
                selectSize(SIZE_ONE);
                break;
            case R.id.bt:
                selectSize(SIZE_TWO);
                break;
            case R.id.bs:
                selectSize(SIZE_THREE);
                break;
            case R.id.br:
                selectSize(SIZE_FOUR);
                break;
        }
    }
}
