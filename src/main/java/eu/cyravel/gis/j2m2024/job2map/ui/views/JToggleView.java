/*
 * Two-button toggle that maps the choice to one of two string values, "0" and "1" by default. The
 * state names the active button, with value1 going with FIRST and value2 with SECOND. A click on
 * either button calls changeState, which flips the state, swaps which button is styled as active
 * and notifies the listener. setCurrentValue reaches the wanted state by setting the opposite one
 * and then flipping.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import eu.cyravel.gis.j2m2024.job2map.R;

public class JToggleView extends LinearLayout implements View.OnClickListener {


    private AppCompatButton btFirst;
    private AppCompatButton btSecond;
    /**
     * Starts as SECOND so the flip in init leaves the toggle on FIRST, with value1 as the current
     * value.
     */
    private State state = State.SECOND;
    private String value1 = "0";
    private String value2 = "1";

    public enum State
    {
        FIRST,SECOND
    }
    private JToggleChangeListener toggleChangeListener;

    public JToggleView(Context context) {
        super(context);
        init(null);
    }
    public JToggleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }
    public JToggleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }
    public JToggleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private void init(AttributeSet attrs)
    {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        inflate(getContext(), R.layout.j_view_toggle_view, this);

        btFirst = findViewById(R.id.btFirst);
        btSecond = findViewById(R.id.btSecond);

        // Indices 25 and 26 of the JInput styleable each hold two entries separated by a pipe: the
        // first sets the button labels and the second sets the values. Any other number of parts,
        // such as a string with no pipe, keeps the defaults. For example, "Yes|No" labels the
        // buttons Yes and No.
        if (attrs != null) {
            TypedArray atra = getContext().obtainStyledAttributes(attrs, R.styleable.JInput);
            String textSettings = atra.getString(25);
            if (textSettings != null) {
                String[] parts = textSettings.split("\\|");
                if(parts.length == 2)
                {
                   btFirst.setText(parts[0]);
                   btSecond.setText( parts[1]);
                }
            }
            textSettings = atra.getString(26);
            if (textSettings != null) {
                String[] parts = textSettings.split("\\|");
                if(parts.length == 2)
                {
                    value1= parts[0];
                    value2=  parts[1];
                }
            }


            atra.recycle();
        }



        changeState();

        btFirst.setOnClickListener(this);
        btSecond.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
       changeState();
    }


    public String getCurrentValue()
    {
        return state== State.FIRST ? value1 : value2;
    }

    /**
     * Sets the opposite state and lets changeState flip it. When s equals value2, the state
     * becomes FIRST and then flips to SECOND, so getCurrentValue returns value2. Any other string,
     * including one that matches neither value, ends on FIRST. The listener fires here too.
     */
    public void setCurrentValue(String s)
    {
        state= s.equals(value2) ?    State.FIRST  : State.SECOND ;
        changeState();
    }

    /**
     * The active button is selected with white text, and the inactive one gets primary-colored
     * text. The listener is called after the state field changes, so it receives the new value.
     */
    private void changeState()
    {
        if(state== State.FIRST)
        {
            activateButton(btSecond);
            deActivateButton(btFirst);
            state=State.SECOND;
        }
        else
        {
            activateButton(btFirst);
            deActivateButton(btSecond);
            state=State.FIRST;
        }

        if(toggleChangeListener != null)
        {
            toggleChangeListener.onToggleChanged(getCurrentValue(), state);
        }

    }

    public void setToggleChangeListener(JToggleChangeListener toggleChangeListener) {
        this.toggleChangeListener = toggleChangeListener;
    }
    private void deActivateButton(AppCompatButton btn)
    {
        btn.setSelected(false);
        btn.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
    }
    private void activateButton(AppCompatButton btn)
    {
        btn.setSelected(true);
        btn.setTextColor(Color.WHITE);
    }


    public interface JToggleChangeListener
    {
        void onToggleChanged(String value, State state);
    }
}
