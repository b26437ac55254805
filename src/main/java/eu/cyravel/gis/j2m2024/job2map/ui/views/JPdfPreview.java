/*
 * A compound view that shows a title, a text line, two action menus and a PDF rendered by PDFView.
 * The PDF can come from an asset, from a local file, or from a download. For a download, loadPdf
 * creates a PdfLoader and observes its LiveData on the fragment's lifecycle while a progress
 * drawable shows. A background thread then posts either a no-internet result or the download
 * result. On success the File is kept in the file field and displayed; on error the title gets a
 * suffix and the PDF view is hidden. The kept file is deleted when the view leaves the window.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.ActionMenuView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.pdfview.PDFView;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JNetworkHelper;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JViewMenuCallback;

import java.io.File;

public class JPdfPreview extends LinearLayout {

    private PDFView pv_pdf;
    private ActionMenuView am_left;
    private ActionMenuView am_right;
    private ImageView iv_progress;
    private TextView tv_title;
    private TextView tv_text;
    /**
     * Set only by the downloading loadPdf; loadPdf(File) leaves it untouched, so only a downloaded
     * file is deleted on detach.
     */
    private File file;

    public JPdfPreview(Context context) {
        super(context);
        init(null);
    }

    public JPdfPreview(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public JPdfPreview(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public JPdfPreview(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private void init(@Nullable AttributeSet attrs) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        inflate(getContext(), R.layout.j_view_text_view_pdf_preview, this);
        pv_pdf = findViewById(R.id.pv_pdf);
        iv_progress = findViewById(R.id.iv_progress);
        tv_title = findViewById(R.id.tv_title);
        am_left = findViewById(R.id.actionMenuLeft);
        am_right = findViewById(R.id.actionMenuRight);
        tv_text = findViewById(R.id.tv_text);

        // attrs is null when the view is built from code, and then the title and text keep what
        // the layout gives them.
        if (attrs != null) {
            // The attributes are read through the JInput styleable by positional index, and the
            // TypedArray is recycled afterwards so it can be reused.
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.JInput, 0, 0);
            tv_title.setText(ta.getString(24));
            tv_text.setText(ta.getString(18));
            ta.recycle();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Remove the downloaded temporary PDF
        if (file != null) {
            try {
                file.delete();
            } catch (Exception e) {
            }
        }
    }

    public void setTitel(String titel) {
        tv_title.setText(titel);
    }

    public void setText(CharSequence text) {
        tv_text.setText(text);
    }

    /**
     * The fragment must be attached to an activity, because its menu inflater is used. The menu is
     * cleared first so repeated calls do not stack items.
     */
    public void inflateRelationMenu(Fragment targetFragment, final JViewMenuCallback callback) {
        am_left.setVisibility(VISIBLE);
        Menu menu = am_left.getMenu();
        menu.clear();
        targetFragment.getActivity().getMenuInflater().inflate(R.menu.menu_single_overflow_blue, menu);
        // The callback gets a null MenuItem, and returning false leaves the click unconsumed for
        // the menu system.
        menu.getItem(0).setOnMenuItemClickListener(menuItem -> {
            callback.onClick(JPdfPreview.this, null);
            return false;
        });
    }

    /**
     * Loads the PDF by name from the app's assets folder.
     */
    public void loadSamplePdf() {
        pv_pdf.fromAsset("sample_pdf.pdf")
                .show();
    }

    /**
     * Each loadPdf call starts a new thread and posts one result.
     */
    public static class PdfLoader {
        public MutableLiveData<JResult> result = new MutableLiveData<JResult>();

        public void loadPdf(final JField field, final String link) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs off the main thread; postValue passes the result to the main thread,
                    // where observers are notified.
                    if (!JNetworkHelper.hasInternet()) {
                        result.postValue(JResult.getNoInternet());
                    } else {
                        result.postValue(JNetworkHelper.downloadPdf(field, link));
                    }
                }
            }).start();
        }
    }

    public PDFView getPdfView() {
        return pv_pdf;
    }

    public void loadPdf(Fragment targetFragment, JField field, String link) {
        // A new loader is made for each call, so this observer sees only the result of this
        // request.
        PdfLoader pdfLoader = new PdfLoader();
        iv_progress.setVisibility(View.VISIBLE);
        iv_progress.setImageDrawable(JApplication.instance.getProgressDrawable(getContext()));
        // Bound to the fragment's lifecycle, so onChanged runs on the main thread and only while
        // the fragment is active.
        pdfLoader.result.observe(targetFragment, new Observer<JResult>() {
            @Override
            public void onChanged(JResult fileJResult) {
                iv_progress.setVisibility(View.GONE);
                if (fileJResult.isError()) {
                    // The suffix is added to the current title, e.g. "Plan" becomes "Plan (ERROR
                    // loading)"; a second failure adds it again.
                    setTitel(tv_title.getText() + " (ERROR loading)");
                    pv_pdf.setVisibility(GONE);
                } else {
                    // On success the result object is cast to File, and it is kept so it can be
                    // deleted on detach.
                    file = (File) fileJResult.getResultObject();
                    pv_pdf.fromFile(file)
                            .show();
                }
            }
        });
        pdfLoader.loadPdf(field, link);
    }

    /**
     * Shows a caller-supplied file without storing it, so the caller keeps responsibility for that
     * file.
     */
    public void loadPdf(File file) {
        pv_pdf.fromFile(file).show();
    }

    public File getFile() {
        return file;
    }

    public TextView getTv_title() {
        return tv_title;
    }

    public TextView getTv_text() {
        return tv_text;
    }
}
