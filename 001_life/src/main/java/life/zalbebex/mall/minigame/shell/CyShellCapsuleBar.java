/*
 * Builds a pill-shaped bar with two buttons in the top-right corner of a game overlay, and reports
 * where that bar sits in dp for other code in the package. attach creates the views and adds them
 * to the given FrameLayout. The close button calls CyShellHost.exitGame, and the "more" button
 * opens a popup menu whose items call CyShellHost.hostCall. An insets listener moves the bar below
 * the status bar and clear of any display cutout. menuButtonRect rebuilds the same rectangle in dp
 * from the window position, using the same 80×32 size and 10/6 margins as attach, so the two must
 * be changed together.
 */
package life.zalbebex.mall.minigame.shell;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

/**
 * 原生小游戏胶囊。
 */
public final class CyShellCapsuleBar {

    /**
     * Item ids for the popup menu; the click listener in showMoreMenu matches on these to pick a
     * host call.
     */
    private static final int MENU_SHARE = 1;
    private static final int MENU_CUSTOMER_SERVICE = 2;

    private CyShellCapsuleBar() {
    }

    /**
     * Creates and attaches views, so it must run on the UI thread. All sizes go through dp(): at
     * density 3, the 80×32 dp capsule becomes 240×96 px and the 10 dp end margin becomes 30 px.
     */
    public static View attach(Activity activity, FrameLayout overlayRoot) {
        int capsuleWidth = dp(activity, 80);
        int capsuleHeight = dp(activity, 32);
        int marginEnd = dp(activity, 10);
        int marginTop = dp(activity, 6);
        // Clamped to at least 1 px, so a 1 dp value that rounds to 0 at very low density still
        // leaves a visible stroke and divider.
        int dividerWidth = Math.max(1, dp(activity, 1));

        LinearLayout capsule = new LinearLayout(activity);
        capsule.setOrientation(LinearLayout.HORIZONTAL);
        capsule.setGravity(Gravity.CENTER);
        capsule.setClipToOutline(true);
        capsule.setElevation(dp(activity, 4));
        capsule.setContentDescription("小游戏菜单");

        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.argb(128, 255, 255, 255));
        // A corner radius of half the height turns the rectangle into a pill, and clipToOutline
        // keeps the children inside that shape.
        background.setCornerRadius(capsuleHeight / 2f);
        background.setStroke(dividerWidth, Color.argb(90, 0, 0, 0));
        capsule.setBackground(background);
        capsule.setElevation(0f);

        TextView more = makeButton(activity, "•••", "更多");
        TextView close = makeButton(activity, "⊙", "关闭小游戏");

        // Both buttons have width 0 and weight 1, so they share equally whatever the 80 dp width
        // leaves after the divider.
        capsule.addView(
                more,
                new LinearLayout.LayoutParams(0, capsuleHeight, 1f));
        View divider = new View(activity);
        divider.setBackgroundColor(Color.argb(70, 0, 0, 0));
        capsule.addView(
                divider,
                new LinearLayout.LayoutParams(dividerWidth, dp(activity, 18)));
        capsule.addView(
                close,
                new LinearLayout.LayoutParams(0, capsuleHeight, 1f));

        FrameLayout.LayoutParams capsuleLp = new FrameLayout.LayoutParams(
                capsuleWidth,
                capsuleHeight,
                Gravity.TOP | Gravity.END);
        // These are only starting margins. The insets listener replaces them once the real insets
        // are known.
        capsuleLp.rightMargin = marginEnd;
        capsuleLp.topMargin = marginTop;
        overlayRoot.addView(capsule, capsuleLp);

        more.setOnClickListener(v -> {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            showMoreMenu(activity, v);
        });
        close.setOnClickListener(v -> {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            CyShellHost.exitGame();
        });

        // Takes the largest of the stable insets, the status bar height and, on API 28+, the
        // cutout safe insets. topInset is in screen coordinates, so the overlay's own screen Y is
        // subtracted from it. With topInset 80 px and the overlay at Y 0, topMargin becomes 80 +
        // marginTop; with the overlay already at Y 100, the pad is 0. Layout is requested only
        // when a margin actually changes, and the insets are returned unconsumed.
        capsule.setOnApplyWindowInsetsListener((v, insets) -> {
            int topInset = Math.max(statusBarHeight(activity), insets.getStableInsetTop());
            int rightInset = insets.getStableInsetRight();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                DisplayCutout cutout = insets.getDisplayCutout();
                if (cutout != null) {
                    topInset = Math.max(topInset, cutout.getSafeInsetTop());
                    rightInset = Math.max(rightInset, cutout.getSafeInsetRight());
                }
            }
            int[] overlayPos = new int[2];
            // Relies on the parent being the overlay FrameLayout that attach added the capsule to.
            View overlayHost = (View) v.getParent();
            overlayHost.getLocationOnScreen(overlayPos);
            int topPad = Math.max(0, topInset - overlayPos[1]);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
            int newTop = topPad + marginTop;
            int newRight = rightInset + marginEnd;
            if (lp.topMargin != newTop || lp.rightMargin != newRight) {
                lp.topMargin = newTop;
                lp.rightMargin = newRight;
                v.setLayoutParams(lp);
            }
            return insets;
        });
        // Asks for insets to be dispatched now, so the listener places the capsule on the first
        // layout.
        capsule.requestApplyInsets();

        return capsule;
    }

    private static TextView makeButton(Activity activity, String label, String description) {
        // The "more" button's smaller text and tight letter spacing depend on the label being
        // exactly "•••".
        boolean dots = "•••".equals(label);
        TextView button = new TextView(activity);
        button.setText(label);
        button.setTextColor(Color.argb(220, 23, 23, 23));
        button.setTextSize(dots ? 15f : 20f);
        if (dots) {
            button.setLetterSpacing(-0.28f);
        }
        button.setGravity(Gravity.CENTER);
        button.setSingleLine(true);
        button.setClickable(true);
        button.setFocusable(true);
        button.setContentDescription(description);
        // Dims the button while it is pressed and restores it on release or cancel. Returning
        // false lets the click listener still receive the tap.
        button.setOnTouchListener((view, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    view.setAlpha(0.55f);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    view.setAlpha(1f);
                    break;
                default:
                    break;
            }
            return false;
        });
        return button;
    }

    private static void showMoreMenu(Activity activity, View anchor) {
        // A new menu is built on each tap and anchored to the end edge of the tapped view.
        PopupMenu menu = new PopupMenu(activity, anchor, Gravity.END);
        menu.getMenu().add(0, MENU_SHARE, 0, "分享给好友");
        menu.getMenu().add(0, MENU_CUSTOMER_SERVICE, 1, "客服与反馈");
        menu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == MENU_SHARE) {
                CyShellHost.hostCall("share", "{\"title\":\"次源鸟大冒险\"}");
                return true;
            }
            if (item.getItemId() == MENU_CUSTOMER_SERVICE) {
                CyShellHost.hostCall("customerService", "{}");
                return true;
            }
            // Any other item id is reported as unhandled.
            return false;
        });
        menu.show();
    }

    /**
     * Returns the capsule bounds in dp, not px. The window's right edge is taken from the content
     * view's screen X plus its width, falling back to the display width if that is 0 or less (for
     * example before layout). Example at density 3, content at x 0 with width 1080 px, and a 72 px
     * status bar: winRight 360, top max(0, 24) + 6 = 30, giving Rect(270, 30, 350, 62).
     */
    static Rect menuButtonRect(Activity activity) {
        float d = activity.getResources().getDisplayMetrics().density;
        View decor = activity.findViewById(android.R.id.content);
        int[] pos = new int[2];
        decor.getLocationOnScreen(pos);
        int winRight = Math.round((pos[0] + decor.getWidth()) / d);
        if (winRight <= 0) {
            winRight = Math.round(activity.getResources().getDisplayMetrics().widthPixels / d);
        }
        int winTop = Math.round(pos[1] / d);
        int top = Math.max(winTop, statusBarHeightDp(activity)) + 6;
        return new Rect(winRight - 80 - 10, top, winRight - 10, top + 32);
    }

    /**
     * Converts the pixel height to dp with rounding: 72 px at density 3 gives 24.
     */
    static int statusBarHeightDp(Activity activity) {
        float d = activity.getResources().getDisplayMetrics().density;
        return Math.round(statusBarHeight(activity) / d);
    }

    /**
     * Uses the larger of the visible display frame's top edge (clamped to 0) and the system
     * status_bar_height dimension. If that resource id is not found, only the frame is used.
     */
    private static int statusBarHeight(Activity activity) {
        Rect visible = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visible);
        int top = Math.max(0, visible.top);
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) {
            top = Math.max(top, activity.getResources().getDimensionPixelSize(id));
        }
        return top;
    }

    /**
     * Converts dp to px, rounded to the nearest pixel.
     */
    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
