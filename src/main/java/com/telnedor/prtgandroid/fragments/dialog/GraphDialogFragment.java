/*
 * Shows one graph image in an untitled dialog of a given pixel size. The image is loaded from a
 * URL, either as SVG into an SVGView or as a bitmap into an ImageView. onCreate reads the URL,
 * size and format from the saved state or the arguments, and onActivityCreated starts the matching
 * AsyncTask. The task's onPostExecute stores the image in a field and, if the view still exists,
 * shows it and hides the progress bar. onDestroyView drops the stored images and recycles the
 * bitmap.
 */
package com.telnedor.prtgandroid.fragments.dialog;

import android.graphics.Bitmap;
import android.graphics.Picture;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.views.SVGView;
import com.telnedor.prtgandroid.wrappers.NetworkWrapper;

import java.io.IOException;

public class GraphDialogFragment extends DialogFragment {
    /**
     * Window size in pixels, applied in onResume and also passed to the SVG loader as the render
     * size. It is 0 when the key is absent.
     */
    private int mWidth;
    private int mHeight;
    private String mUrl;
    private boolean mUsingSvg;

    /**
     * Results of the last load. They are set on the main thread in onPostExecute and cleared in
     * onDestroyView.
     */
    private Picture mGraph = null;
    private Bitmap mGraphPng = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs each time the fragment is attached to an activity. With the instance retained, a
        // recreated activity therefore starts a new download, whose result lands in the new view.
        if (mUsingSvg) {
            GraphSvgLoader task = new GraphSvgLoader();
            task.execute(mUrl);
        } else {
            GraphPngLoader task = new GraphPngLoader();
            task.execute(mUrl);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The instance and its fields survive activity recreation. The saved bundle is still read
        // in onCreate when one is passed in.
        setRetainInstance(true);

        Bundle b = (savedInstanceState != null) ? savedInstanceState : getArguments();

        if (b != null) {
            mWidth = b.getInt("width", 0);
            mHeight = b.getInt("height", 0);
            // Missing keys give a size of 0 by 0, an empty URL and the bitmap format.
            mUrl = b.getString("url", "");
            mUsingSvg = b.getBoolean("using_svg", false);
        }

        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.graph_popup_window, container, false);
        ProgressBar bar = view.findViewById(R.id.progressBar);

        // When mGraph is already set, the stored image for the chosen format is shown right away
        // and the progress bar is hidden.
        if (mGraph != null) {
            if (mUsingSvg) {
                SVGView pngView = view.findViewById(R.id.svgView);
                pngView.setPicture(mGraph);
                pngView.setVisibility(View.VISIBLE);
            } else {
                ImageView pngView = view.findViewById(R.id.pngView);
                pngView.setImageBitmap(mGraphPng);
                pngView.setVisibility(View.VISIBLE);
            }
            bar.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mGraph != null) {
            mGraph = null;
        }

        if (mGraphPng != null) {
            // Recycling releases the bitmap's pixels. Clearing the field keeps onCreateView from
            // handing a recycled bitmap to a new view.
            mGraphPng.recycle();
            mGraphPng = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set in onResume because the dialog window exists by then.
        getDialog().getWindow().setLayout(mWidth, mHeight);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("url", mUrl);
        savedInstanceState.putBoolean("using_svg", mUsingSvg);
        savedInstanceState.putInt("width", mWidth);
        savedInstanceState.putInt("height", mHeight);
    }

    /**
     * Not static, so onPostExecute can write the fragment's fields and reach its view. The private
     * constructor limits creation to the enclosing fragment.
     */
    public class GraphPngLoader extends AsyncTask<String, Void, Bitmap> {
        private GraphPngLoader() {}

        @Override
        public Bitmap doInBackground(String... urls) {
            // On an IOException the stack trace is printed and null is returned, so onPostExecute
            // receives null.
            Bitmap result = null;

            // Retrieve the URL contents in the background
            try {
                result = NetworkWrapper.getDrawable(urls[0]);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        public void onPostExecute(Bitmap result) {
            // Runs on the main thread. The result is kept in the field even when the view is gone.
            mGraphPng = result;


            // If the dialog is still alive
            View view = getView();
            // getView is null once the view has been destroyed, and then only the field is
            // updated.
            if (view != null) {
                ImageView pngView = view.findViewById(R.id.pngView);
                pngView.setImageBitmap(result);

                ProgressBar bar = view.findViewById(R.id.progressBar);
                bar.setVisibility(View.GONE);
                pngView.setVisibility(View.VISIBLE);
            }
        }
    }

    public class GraphSvgLoader extends AsyncTask<String, Void, Picture> {
        private GraphSvgLoader() {}

        @Override
        public Picture doInBackground(String... urls) {
            Picture result = null;

            // Retrieve the URL contents in the background
            try {
                // The picture is rendered at the dialog's width and height.
                result = NetworkWrapper.getSVG(urls[0], mWidth, mHeight);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        public void onPostExecute(Picture result) {
            mGraph = result;

            // If the dialog is still alive
            View view = getView();
            if (view != null) {
                SVGView pngView = view.findViewById(R.id.svgView);
                ProgressBar bar = view.findViewById(R.id.progressBar);
                bar.setVisibility(View.GONE);

                // After a failed load the SVG view gets no picture, but the progress bar is hidden
                // and the view is shown either way.
                if (mGraph != null) {
                    pngView.setPicture(mGraph);
                }
                pngView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds the argument bundle using the same keys as onCreate and onSaveInstanceState. Any key
     * it leaves out falls back to the defaults in onCreate.
     */
    public static class Bundler {
        private final Bundle mBundle;

        public Bundler() {
            mBundle = new Bundle();
        }

        public Bundle bundle() {
            return mBundle;
        }

        public Bundler usingSvg(boolean value) {
            mBundle.putBoolean("using_svg", value);
            return this;
        }

        public Bundler withHeight(int value) {
            mBundle.putInt("height", value);
            return this;
        }

        public Bundler withUrl(String value) {
            mBundle.putString("url", value);
            return this;
        }

        public Bundler withWidth(int value) {
            mBundle.putInt("width", value);
            return this;
        }
    }
}
