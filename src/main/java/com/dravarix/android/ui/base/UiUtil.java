/*
 * Static helpers for view code: converting dp and sp to pixels and raising padding to a minimum,
 * reading colors and drawables across API levels, applying VectorCompound attributes as compound
 * drawables, finding RecyclerView item views, setting layout sizes, formatting byte counts, and
 * building alert, confirmation and single-choice dialogs. The dialogs report back through the
 * small callback interfaces at the end. The class holds no state; each method works only on its
 * arguments and the platform services it reaches through them.
 */
package com.dravarix.android.ui.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import com.dravarix.android.R;
import com.dravarix.android.data.Mapper;

public class UiUtil {

    /**
     * Ensures that a view's padding does not fall below a minimum threshold.
     *
     * @param view   The {@link View} whose padding is modified.
     * @param minDp The minimal size value in dp of the padding.
     *               (bottom, top, right, left).
     */
    public static void ensureMinPaddingDp(View view, int minDp) {
        // Current padding is in pixels, so the dp minimum is converted once and each side keeps
        // the larger value. For example, with minDp 8 at density 2 the minimum is 16 px, so a left
        // padding of 10 becomes 16 and a top padding of 20 stays 20.
        int top = view.getPaddingTop();
        int bottom = view.getPaddingBottom();
        int left = view.getPaddingLeft();
        int right = view.getPaddingRight();

        int min = dpToPixels(view.getContext(), minDp);

        view.setPadding(
                Math.max(min, left),
                Math.max(min, top),
                Math.max(min, right),
                Math.max(min, bottom)
        );
    }

    /**
     * Ensures that a view's padding does not fall below a minimum threshold.
     *
     * @param view   The {@link View} whose padding is modified.
     * @param minLeft The minimal size in dp of the left padding.
     * @param minTop The minimal size in dp of the top padding.
     * @param minRight The minimal size in dp of the right padding.
     * @param minBottom The minimal size in dp of the bottom padding.
     */
    public static void ensureMinPaddingDp(View view, int minLeft, int minTop, int minRight, int minBottom) {
        int left = view.getPaddingLeft();
        int top = view.getPaddingTop();
        int right = view.getPaddingRight();
        int bottom = view.getPaddingBottom();

        // Each side's minimum is converted on its own; the parameters are reused to hold the pixel
        // values.
        minLeft = dpToPixels(view.getContext(), minLeft);
        minTop = dpToPixels(view.getContext(), minTop);
        minRight = dpToPixels(view.getContext(), minRight);
        minBottom = dpToPixels(view.getContext(), minBottom);

        view.setPadding(
                Math.max(minLeft, left),
                Math.max(minTop, top),
                Math.max(minRight, right),
                Math.max(minBottom, bottom)
        );
    }

    /**
     * applyDimension multiplies by the display density and the result is rounded to the nearest
     * pixel; for example, 10 dp at density 1.5 gives 15 px, and 3 dp at 1.5 gives 4.5, which
     * rounds to 5.
     */
    public static int dpToPixels(Context context, float dp) {
        final Resources resources = context.getResources();
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics()
                ));

    }

    /**
     * Uses the scaled density, which also includes the user's font size setting, so the same sp
     * value can give more pixels than the matching dp value.
     */
    public static int spToPixels(Context context, float tp) {
        final Resources resources = context.getResources();
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, tp, resources.getDisplayMetrics()
                ));

    }

    public static int getDimensionPixels(Context context, @DimenRes int resId) {
        final Resources resources = context.getResources();
        // The platform rounds the dimension to whole pixels and turns a non-zero value that would
        // round to 0 into at least 1 pixel.
        return resources.getDimensionPixelSize(resId);
    }

    public static int getColorCompat(Context context, @ColorRes int resId) {
        // From API 23 on, the theme-aware overload is used so that themed color resources resolve;
        // older versions fall back to the overload without a theme.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getResources().getColor(resId, context.getTheme());
        } else {
            return context.getResources().getColor(resId);
        }
    }

    /**
     * Resolves a drawable resource id to a {@link Drawable drawable}
     * from the compat library.
     *
     * @param context is a context instance to access resources
     * @param resId is the id of the drawable resource to resolve
     * @return an instance of {@link Drawable drawable} or <code>null</code>
     */
    public static Drawable getDrawableCompat(Context context, @DrawableRes int resId) {
        // 0 is never a valid resource id, so it returns null without a lookup.
        if (resId == 0) {
            return null;
        }

        // AppCompatResources can also load vector drawables on platform versions without native
        // vector support.
        return AppCompatResources.getDrawable(context, resId);
    }


    /**
     * Sets the compound drawables of a {@link TextView} from the resources
     * referenced by its VectorCompound attributes, resolved through
     * {@link androidx.appcompat.content.res.AppCompatResources}.
     *
     * @param view is a base {@link TextView} instance
     * @param attr is the {@link AttributeSet attribute set} of the view
     */
    public static void setVectorCompoundDrawables(TextView view, @Nullable AttributeSet attr) {
        // Views built in code pass no attributes; their compound drawables are then left as they
        // are.
        if (attr == null) {
            return;
        }

        TypedArray a = view.getContext().obtainStyledAttributes(attr, R.styleable.VectorCompound);
        // styleable indices in left, top, right, bottom order
        final int[] drawableAttributes = new int[]{1, 3, 2, 0};
        // resIds keeps the same left, top, right, bottom order, so entries 0 to 3 of drawables
        // feed the setter below directly.
        final int[] resIds = new int[drawableAttributes.length];

        for (int i = 0; i < drawableAttributes.length; i++) {
            // An attribute that is not set yields the default -1.
            resIds[i] = a.getResourceId(drawableAttributes[i], -1);
        }

        // The TypedArray must be recycled after use; the ids it held are already copied into
        // resIds.
        a.recycle();

        Drawable[] drawables = new Drawable[resIds.length];

        for (int i = 0; i < resIds.length; i++) {
            // A side whose attribute is unset stays null. The setter below replaces all four sides
            // at once, so a drawable set earlier on an unset side is cleared.
            if (resIds[i] > -1) {
                drawables[i] = UiUtil.getDrawableCompat(view.getContext(), resIds[i]);
            }
        }

        view.setCompoundDrawablesWithIntrinsicBounds(
                drawables[0], // left
                drawables[1], // top
                drawables[2], // right
                drawables[3] // bottom
        );
    }

    @SuppressWarnings("deprecation")
    public static String htmlToPlainText(String html) {
        // A null or empty input returns an empty string without parsing.
        if (TextUtils.isEmpty(html)) {
            return "";
        }

        // From API 24 on, the flags overload is used with compact mode; older versions use the
        // one-argument form. toString drops all styling spans.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT).toString();
        }

        return Html.fromHtml(html).toString();
    }

    @Nullable
    public static View findFirstItemView(RecyclerView recycler) {
        return findItemView(recycler, 0);
    }

    @Nullable
    public static View findItemView(RecyclerView recycler, int position) {
        RecyclerView.Adapter adapter = recycler.getAdapter();

        // Positions at or beyond the item count, or a missing adapter or layout manager, give
        // null.
        if (adapter == null || adapter.getItemCount() <= position) {
            return null;
        }

        RecyclerView.LayoutManager lm = recycler.getLayoutManager();

        if (lm == null) {
            return null;
        }

        // This is also null when the item exists but currently has no laid-out view, for example
        // when it is scrolled off screen.
        return lm.findViewByPosition(position);
    }

    /**
     * Conveniently ensures width and height for any layout param instances.
     * @param view
     * @param width
     * @param height
     */
    public static void ensureLayoutWidthAndHeight(View view, int width, int height) {
        // Existing params are changed in place and no layout request is made here, so the new size
        // applies when the view is next laid out.
        ViewGroup.LayoutParams lp = view.getLayoutParams();

        // With no params yet, generic ViewGroup.LayoutParams are set with both values.
        if (lp == null) {
            view.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        } else {
            lp.width = width;
            lp.height = height;
        }
    }

    /**
     * Conveniently ensures width for any layout param instances.
     * @param view
     * @param width
     * @param fallBackHeight is the height set if layout params have not
     *                       been set before.
     */
    public static void ensureLayoutWidth(View view, int width, int fallBackHeight) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();

        // fallBackHeight is only used when the view has no params yet; otherwise its current
        // height is kept.
        if (lp == null) {
            view.setLayoutParams(new ViewGroup.LayoutParams(width, fallBackHeight));
        } else {
            lp.width = width;
        }
    }

    /**
     * Conveniently ensures height for any layout param instances.
     * @param view
     * @param height
     * @param fallbackWidth
     */
    public static void ensureLayoutHeight(View view, int height, int fallbackWidth) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();

        // fallbackWidth is only used when the view has no params yet; otherwise its current width
        // is kept.
        if (lp == null) {
            view.setLayoutParams(new ViewGroup.LayoutParams(fallbackWidth, height));
        } else {
            lp.height = height;
        }
    }

    /**
     * Uses binary units (1 KB = 1024 bytes), picks the largest unit that reaches 1 and rounds to a
     * whole number. For example, 1,572,864 bytes is 1.5 MB, which rounds to "2 MB"; 1,048,500
     * bytes is just under 1 MB, so it shows as 1023.93 KB, which rounds to "1024 KB"; 1023 gives
     * "1023 Bytes".
     */
    public static String getFormattedFileSize(long byteSize) {
        long GB = 1024 * 1024 * 1024;
        long MB = 1024 * 1024;
        long KB = 1024;

        float gb = (float) byteSize / GB;
        float mb = (float) byteSize / MB;
        float kb = (float) byteSize / KB;

        if (gb >= 1) {
            return Math.round(gb) + " GB";
        }

        if (mb >= 1) {
            return Math.round(mb) + " MB";
        }

        if (kb >= 1) {
            return Math.round(kb) + " KB";
        }

        // Values under one KB, including zero and negative counts, are shown as raw bytes.
        return byteSize + " Bytes";
    }

    public static void showConfirmationDialog(Context context, String msg, @Nullable final ConfirmCallback callback) {
        // The dialog cannot be cancelled, so it closes only through yes or no, which report true
        // or false to the optional callback.
        new AlertDialog.Builder(context)
                .setTitle(android.R.string.dialog_alert_title)
                .setCancelable(false)
                .setMessage(msg)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        if (callback != null) {
                            callback.onConfirmResult(true);
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        if (callback != null) {
                            callback.onConfirmResult(false);
                        }
                    }
                })
                .show();
    }


    public static void showAlertDialog(Context context, String msg, @Nullable String title, @Nullable final DismissCallback callback) {
        // The later setTitle(title) replaces the default alert title set just before it. The
        // callback runs once, after either the OK button or a cancel.
        new AlertDialog.Builder(context)
                .setTitle(android.R.string.dialog_alert_title)
                .setCancelable(true)
                .setTitle(title)
                .setMessage(msg)
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        if (DialogInterface.BUTTON_NEUTRAL == which && callback != null) {
                            callback.onDismissed();
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (callback != null) {
                            callback.onDismissed();
                        }
                    }
                })
                .show();
    }


    public static void showSimpleDialog(Context context, String msg, @Nullable String title,
                                        @Nullable final ConfirmCallback callback, @Nullable String buttonTxt) {
        // An empty or null buttonTxt falls back to the app's ok string.
        final String positiveBtn = TextUtils.isEmpty(buttonTxt) ? context.getString(R.string.ok) : buttonTxt;
        new AlertDialog.Builder(context)
                .setTitle(android.R.string.dialog_alert_title)
                .setCancelable(true)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(positiveBtn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The callback gets false on this button press; cancelling the dialog
                        // calls no callback.
                        if (DialogInterface.BUTTON_POSITIVE == which && callback != null) {
                            callback.onConfirmResult(false);
                        }
                    }
                })
                .show();
    }


    public static void showCustomDialog(Context context, View customView) {
        // No buttons are added, so the dialog closes only by cancelling or by code inside
        // customView.
        new AlertDialog.Builder(context)
                .setView(customView)
                .setCancelable(true)
                .show();
    }

    public static void showConfirmationDialog(Context context, @Nullable String title, String msg, String positiveBtnName, String negativeBtnName,
                                              @Nullable final ConfirmCallback callback) {
        // The callback gets true for the positive button and false for the negative one;
        // cancelling calls no callback.
        new AlertDialog.Builder(context)
                .setTitle(android.R.string.dialog_alert_title)
                .setCancelable(true)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(positiveBtnName, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        if (DialogInterface.BUTTON_POSITIVE == which && callback != null) {
                            callback.onConfirmResult(true);
                        }
                    }
                })
                .setNegativeButton(negativeBtnName, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        if (DialogInterface.BUTTON_NEGATIVE == which && callback != null) {
                            callback.onConfirmResult(false);
                        }
                    }
                })
                .show();
    }

    public static <T> void showSingleChoiceDialog(Context context, final T[] items, @Nullable String title,
                                                  @Nullable final T currentChoice, @Nullable Mapper<T, String> mapper,
                                                  @Nullable final ChoiceCallback<T> callback) {

        // Labels come from the mapper when one is given, otherwise from toString. items must not
        // contain null, since each element is called with equals and may be called with toString.
        String[] map = new String[items.length];
        int currentChoiceIdx = -1;

        for (int i = 0; i < items.length; ++i) {
            if (items[i].equals(currentChoice)) {
                // There is no break, so with duplicates the last item equal to currentChoice is
                // preselected; -1 means no item is checked.
                currentChoiceIdx = i;
            }

            map[i] = mapper == null ? items[i].toString() : mapper.map(items[i]);
        }

        DialogInterface.OnClickListener clistener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final T choice = items[which];

                dialog.dismiss();

                // Picking the item already selected closes the dialog silently; the callback only
                // gets a different item.
                if (!choice.equals(currentChoice) && callback != null) {
                    callback.onChoiceChanged(choice);
                }
            }
        };

        AlertDialog alert = new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(map, currentChoiceIdx, clistener)
                .setCancelable(true)
                .create();

        alert.show();
    }

    public static void hideKeyboard(AppCompatActivity activity) {
        View v = activity.getCurrentFocus();

        // With nothing focused, the decor view's window token is used so the keyboard of this
        // window can still be hidden.
        if (v == null) {
            v = activity.getWindow().getDecorView();
        }

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public static void showKeyboard(View targetView) {
        InputMethodManager imm = (InputMethodManager) targetView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT marks the request as not made explicitly by the user.
        imm.showSoftInput(targetView, InputMethodManager.SHOW_IMPLICIT);
    }

    @SuppressWarnings("unused")
    public interface ChoiceCallback<T> {
        /**
         * Called only when the picked item differs from the current choice.
         */
        void onChoiceChanged(T choice);
    }

    public interface ConfirmCallback {
        /**
         * The meaning of result is set by each dialog helper that calls it.
         */
        void onConfirmResult(boolean result);
    }

    public interface DismissCallback {
        /**
         * Called when the alert dialog is closed by its button or by a cancel.
         */
        void onDismissed();
    }
}
