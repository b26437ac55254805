/*
 * Shows a toast with a custom layout, inflated from j_view_toast using the application instance,
 * so no activity is needed. Both overloads build the same view: the int form first resolves a
 * string resource, and the boolean picks a long or short duration.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;

public class JToast {




    /**
     * Inflates with a null parent because the toast owns the layout; msg goes into the layout's
     * text view.
     */
    public static void showToast(String msg, boolean _long)
    {
        JApplication app =  JApplication.instance;


        LayoutInflater inflater1 = LayoutInflater.from(app);
        View layout1 = inflater1.inflate(R.layout.j_view_toast, null);

        TextView textView = layout1.findViewById(R.id.text);
        textView.setText(msg);

        Toast customToast = new Toast(app);
        customToast.setView(layout1);
        customToast.setDuration(_long ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        customToast.show();

    }

    public static void showToast(int msgId, boolean _long)
    {
        Context context = JApplication.instance;

        String msg = context.getResources().getString(msgId);


        LayoutInflater inflater1 = LayoutInflater.from(context);
        View layout1 = inflater1.inflate(R.layout.j_view_toast, null);

        TextView textView = layout1.findViewById(R.id.text);
        textView.setText(msg);

        Toast customToast = new Toast(context);
        customToast.setView(layout1);
        customToast.setDuration(_long ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        customToast.show();

    }

}
