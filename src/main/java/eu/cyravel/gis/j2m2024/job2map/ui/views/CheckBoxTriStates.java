package eu.cyravel.gis.j2m2024.job2map.ui.views;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatCheckBox;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;

/**
 * A Checkbox that can have 3 states: checked (1), unchecked (0) and unknown (-1).<br/>
 */
public class CheckBoxTriStates extends AppCompatCheckBox {

    /**
     * While this is null, updateBtn changes only the drawable and leaves the text alone.
     */
    private JField field;

    /**
     * Current state
     */
    private int state;

    /**
     * Client listener
     */
    private OnCheckedChangeListener clientListener;

    /**
     * Private listener to manage click events
     */
    private final OnCheckedChangeListener privateListener = new OnCheckedChangeListener() {
        // Ignores isChecked and moves 0 to 1, 1 to -1, and -1 to 0 on every toggle. Any other
        // state value matches no case and stays as it is.
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Default behaviour
            switch (state) {
                case 0:
                    // If unchecked, go to checked
                    setState(1);
                    break;

                case 1:
                    // If checked, go to unknown
                    setState(-1);
                    break;

                case -1:
                    // If unknown, go to unchecked
                    setState(0);
                    break;
            }
        }
    };
    /**
     * Flag indicating if we're recreating view
     */
    private boolean restoring;

    public CheckBoxTriStates(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public CheckBoxTriStates(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public CheckBoxTriStates(Context context) {
        super(context);

        init();
    }

    /**
     * Get current state
     *
     * @return current state
     */
    public int getState() {
        return state;
    }

    /**
     * Set state of checkbox
     * Usually done automatically when clicking on checkbox
     * but you can change it manually.
     * Using this, you can set unknown state.
     *
     * @param _newState new state assigned
     */
    public void setState(int _newState) {
        // Does nothing at all while restoring is true. Otherwise setting the current state again
        // returns early, with no notification and no redraw.
        if (!restoring) {
            if (state == _newState) return;
            // Store state
            state = _newState;

            // Notify client
            if (null != clientListener) {
                // The boolean passed is the base checkbox flag, which cannot express -1.
                // getState() gives all three values. The listener runs before the drawable and
                // text are updated.
                clientListener.onCheckedChanged(CheckBoxTriStates.this, isChecked());
            }

            updateBtn();
        }
    }

    /**
     * Set a custom listener for this checkbox.
     *
     * @param _listener listener to assign.
     */
    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener _listener) {
        // Store private listener
        if (privateListener != _listener) {
            // The client listener is kept apart, and the base class always gets privateListener,
            // so every click still runs the three-state cycle. Passing privateListener itself
            // leaves clientListener unchanged.
            this.clientListener = _listener;
        }

        // Assign super listener
        super.setOnCheckedChangeListener(privateListener);
    }


    /**
     * Save state and current view
     *
     * @return parcelable containing view data
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);

        // Only the int state is added on top of the base view state.
        savedState.state = this.state;

        return savedState;
    }

    /**
     * Restore state and view
     *
     * @param state parcelable containing view data
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // We're doing some weird stuff.. we're actually recreating the view.
        restoring = true;

        // Get state from parcelable
        SavedState savedState = (SavedState) state;
        // The cast assumes the parcelable came from onSaveInstanceState here. Any other type
        // throws ClassCastException.
        super.onRestoreInstanceState(savedState.getSuperState());

        // Assign state
        this.state = savedState.state;
        updateBtn();
        requestLayout();

        restoring = false;
    }

    public void setField(JField field) {
        this.field = field;
    }

    /**
     * Initialize view
     */
    private void init() {
        // Set initial state (unknown)
        state = -1;

        // Runs before the listener is registered. With state -1 this shows the unknown drawable.
        updateBtn();

        // Register listener
        setOnCheckedChangeListener(privateListener);
    }

    private void updateBtn() {
        // The unknown drawable is the default, so a state outside -1, 0 and 1 shows it and leaves
        // the text unchanged.
        int drawable = R.drawable.ic_tristate_item_unknown;
        switch (state) {
            case -1:
                // unknown
                if (field != null)
                    setText(R.string.NULL);
                break;
            case 1:
                // checked
                drawable = R.drawable.ic_tristate_item_checked;
                if (field != null)
                    setText(field.getCheckedValue());
                break;
            case 0:
                // unchecked
                drawable = R.drawable.ic_tristate_item_unchecked;
                if (field != null)
                    setText(field.getUnCheckedValue());
                break;
        }
        setButtonDrawable(drawable);
    }

    /**
     * A {@link Parcelable} representing the {@link View}'s state.
     */
    static class SavedState extends BaseSavedState {
        // Current state
        int state;

        /**
         * Constructor called from {@link #onSaveInstanceState()}
         */
        SavedState(Parcelable _parcelable) {
            super(_parcelable);
        }

        /**
         * Constructor called from {@link #CREATOR}
         */
        private SavedState(Parcel _in) {
            super(_in);

            // Read state from parcel
            state = _in.readInt();
        }

        @Override
        public void writeToParcel(Parcel _out, int _flags) {
            super.writeToParcel(_out, _flags);

            // Write state to parcel
            _out.writeInt(state);
        }

        @Override
        public String toString() {
            return "CheckboxTriState.SavedState{"
                    + Integer.toHexString(System.identityHashCode(CheckBoxTriStates.SavedState.this))
                    + " state="
                    + state + "}";
        }

        /**
         * Parcelable needs this static CREATOR to rebuild SavedState from a Parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public CheckBoxTriStates.SavedState createFromParcel(Parcel in) {
                return new CheckBoxTriStates.SavedState(in);
            }

            public CheckBoxTriStates.SavedState[] newArray(int size) {
                return new CheckBoxTriStates.SavedState[size];
            }
        };
    }

}
