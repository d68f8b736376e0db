/*
 * Drives the Android soft keyboard for the game through one hidden, nearly transparent EditText in
 * the overlay, and reports text back through CyShellBridge.nativeKeyboardEvent. bind must run with
 * the activity and overlay before show or update can succeed; unbind clears that binding for the
 * same activity. show, hide and update can be called from any thread: runOnMain runs them on the
 * main thread and returns a JSON string with an "ok" flag. All state is static and shared.
 * sVisible gates which text changes are reported, sSuppressWatcher mutes the watcher during
 * programmatic setText, and sConfirmHold decides whether a confirm action also hides the keyboard.
 */
package life.zalbebex.mall.minigame.shell;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * 叠加层上的隐藏 EditText，驱动 Android 软键盘供游戏输入。
 */
public final class CyShellKeyboard {

    private static final String TAG = "CyShellKb";

    /** nativeKeyboardEvent 的事件类型 */
    public static final int EVENT_INPUT = 0;
    public static final int EVENT_CONFIRM = 1;
    public static final int EVENT_COMPLETE = 2;

    /**
     * Used to post jobs to the main thread when a caller is on another thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * A weak reference, so this static field does not keep a finished activity alive; unbind
     * compares against it.
     */
    private static WeakReference<Activity> sActivity = new WeakReference<>(null);
    /**
     * Kept until unbind for the same activity. ensureEdit reuses it only while its context is the
     * activity being bound.
     */
    private static EditText sEdit;
    private static boolean sVisible = false;
    /**
     * Set again on every show from the confirmHold option.
     */
    private static boolean sConfirmHold = false;
    private static boolean sSuppressWatcher = false;

    private CyShellKeyboard() {
    }

    /**
     * Adds a view, so it must run on the main thread. When the activity changes, a new EditText is
     * created; the previous one is not removed here.
     */
    public static void bind(Activity activity, FrameLayout overlayRoot) {
        sActivity = new WeakReference<>(activity);
        ensureEdit(activity, overlayRoot);
    }

    /**
     * Acts only when given the bound activity, so a late unbind from an older activity leaves a
     * newer binding untouched. It hides without sending EVENT_COMPLETE.
     */
    public static void unbind(Activity activity) {
        if (sActivity.get() == activity) {
            hideInternal(false);
            sEdit = null;
            sActivity = new WeakReference<>(null);
        }
    }

    /**
     * Options: defaultValue, maxLength (negative means no limit), multiple, confirmHold, and
     * confirmType (done/go/search/send/next). Fails when no live activity or EditText is bound.
     */
    public static String show(String json) {
        return runOnMain(() -> {
            Activity activity = sActivity.get();
            if (activity == null || activity.isFinishing() || sEdit == null) {
                return fail("keyboard unavailable");
            }
            JSONObject opt = parse(json);
            final String defaultValue = opt.optString("defaultValue", "");
            final int maxLength = opt.optInt("maxLength", -1);
            final boolean multiple = opt.optBoolean("multiple", false);
            sConfirmHold = opt.optBoolean("confirmHold", false);
            final String confirmType = opt.optString("confirmType", "done");

            // The watcher is muted while the text is replaced, so the preset value is not reported
            // as user input.
            sSuppressWatcher = true;
            applyInputType(multiple, confirmType);
            // A maxLength of 0 installs a filter that rejects every character.
            if (maxLength >= 0) {
                sEdit.setFilters(new InputFilter[] {
                        new InputFilter.LengthFilter(maxLength)
                });
            } else {
                sEdit.setFilters(new InputFilter[0]);
            }
            // The filter is installed before setText, so a defaultValue longer than maxLength is
            // cut to maxLength.
            sEdit.setText(defaultValue);
            sEdit.setSelection(sEdit.getText().length());
            sSuppressWatcher = false;

            sEdit.setVisibility(View.VISIBLE);
            sEdit.requestFocus();
            InputMethodManager imm =
                    (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // SHOW_IMPLICIT is only a request; the input method may still not appear.
                imm.showSoftInput(sEdit, InputMethodManager.SHOW_IMPLICIT);
            }
            // Set only after setup is done, so changes made during setup are never forwarded.
            sVisible = true;
            Log.i(TAG, "showKeyboard len=" + defaultValue.length() + " multiple=" + multiple);
            return ok();
        });
    }

    /**
     * The argument is ignored. Hides the field and sends EVENT_COMPLETE only if the keyboard was
     * shown.
     */
    public static String hide(String json) {
        return runOnMain(() -> {
            hideInternal(true);
            return ok();
        });
    }

    /**
     * Replaces the text without emitting EVENT_INPUT and leaves sVisible unchanged. Any active
     * length filter still applies.
     */
    public static String update(String json) {
        return runOnMain(() -> {
            if (sEdit == null) {
                return fail("keyboard unavailable");
            }
            String value = parse(json).optString("value", "");
            sSuppressWatcher = true;
            sEdit.setText(value);
            sEdit.setSelection(sEdit.getText().length());
            sSuppressWatcher = false;
            return ok();
        });
    }

    /**
     * EVENT_COMPLETE carries the text as it was before hiding. It is sent only when the keyboard
     * was visible and notifyComplete is true, so repeated hides report once. sVisible is reset
     * even when no EditText exists.
     */
    private static void hideInternal(boolean notifyComplete) {
        Activity activity = sActivity.get();
        if (sEdit != null) {
            String lastValue = sEdit.getText() != null ? sEdit.getText().toString() : "";
            InputMethodManager imm = null;
            if (activity != null) {
                imm = (InputMethodManager)
                        activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            }
            if (imm != null) {
                imm.hideSoftInputFromWindow(sEdit.getWindowToken(), 0);
            }
            sEdit.clearFocus();
            sEdit.setVisibility(View.INVISIBLE);
            if (sVisible && notifyComplete) {
                CyShellBridge.nativeKeyboardEvent(EVENT_COMPLETE, lastValue);
            }
        }
        sVisible = false;
    }

    private static void ensureEdit(Activity activity, FrameLayout overlayRoot) {
        if (sEdit != null && sEdit.getContext() == activity) {
            return;
        }
        // A 2×2 px field at the bottom-left with alpha 0.01 and transparent text. It can take
        // input-method focus without being seen, and it stays INVISIBLE until show.
        final EditText edit = new EditText(activity);
        edit.setSingleLine(true);
        edit.setBackgroundColor(Color.TRANSPARENT);
        edit.setTextColor(Color.TRANSPARENT);
        edit.setCursorVisible(false);
        edit.setAlpha(0.01f);
        edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(2, 2, Gravity.START | Gravity.BOTTOM);
        lp.leftMargin = 0;
        lp.bottomMargin = 0;
        overlayRoot.addView(edit, lp);
        edit.setVisibility(View.INVISIBLE);

        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Changes are forwarded only while the keyboard is shown and not during
                // programmatic updates. Each change sends the whole current text, not a delta.
                if (sSuppressWatcher || !sVisible) {
                    return;
                }
                CyShellBridge.nativeKeyboardEvent(EVENT_INPUT, s != null ? s.toString() : "");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        // Any listed IME action, or an Enter key-down, counts as confirm. It sends EVENT_CONFIRM
        // with the current text, then hides (which emits EVENT_COMPLETE) unless confirmHold was
        // set. Returning true marks the action as handled.
        edit.setOnEditorActionListener((v, actionId, event) -> {
            boolean enter = event != null
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN;
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_GO
                    || actionId == EditorInfo.IME_ACTION_SEARCH
                    || actionId == EditorInfo.IME_ACTION_SEND
                    || actionId == EditorInfo.IME_ACTION_NEXT
                    || enter) {
                CyShellBridge.nativeKeyboardEvent(
                        EVENT_CONFIRM,
                        edit.getText() != null ? edit.getText().toString() : "");
                if (!sConfirmHold) {
                    hideInternal(true);
                }
                return true;
            }
            return false;
        });
        sEdit = edit;
    }

    /**
     * Multiline mode allows up to 6 visible lines. confirmType is compared case-insensitively, and
     * any other value, including the default "done", maps to IME_ACTION_DONE.
     */
    private static void applyInputType(boolean multiline, String confirmType) {
        if (sEdit == null) {
            return;
        }
        if (multiline) {
            sEdit.setSingleLine(false);
            sEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            sEdit.setMaxLines(6);
        } else {
            sEdit.setSingleLine(true);
            sEdit.setInputType(InputType.TYPE_CLASS_TEXT);
            sEdit.setMaxLines(1);
        }
        int action = EditorInfo.IME_ACTION_DONE;
        if ("go".equalsIgnoreCase(confirmType)) {
            action = EditorInfo.IME_ACTION_GO;
        } else if ("search".equalsIgnoreCase(confirmType)) {
            action = EditorInfo.IME_ACTION_SEARCH;
        } else if ("send".equalsIgnoreCase(confirmType)) {
            action = EditorInfo.IME_ACTION_SEND;
        } else if ("next".equalsIgnoreCase(confirmType)) {
            action = EditorInfo.IME_ACTION_NEXT;
        }
        sEdit.setImeOptions(action);
    }

    /**
     * Runs the job directly on the main thread. Otherwise it posts the job and waits up to 5
     * seconds; if the job has not finished by then, the caller gets the preset "timeout" failure
     * while the job still runs later. An exception becomes a failure carrying its message, which
     * is "null" when the message is null.
     */
    private static String runOnMain(Job job) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                return job.run();
            } catch (Throwable t) {
                Log.e(TAG, "keyboard main job failed", t);
                return fail(String.valueOf(t.getMessage()));
            }
        }
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<String> ref = new AtomicReference<>(fail("timeout"));
        MAIN.post(() -> {
            try {
                ref.set(job.run());
            } catch (Throwable t) {
                ref.set(fail(String.valueOf(t.getMessage())));
            } finally {
                latch.countDown();
            }
        });
        try {
            latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return fail("interrupted");
        }
        return ref.get();
    }

    private interface Job {
        String run();
    }

    /**
     * Null, empty or malformed input all yield an empty object, so every option falls back to its
     * default.
     */
    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json == null || json.isEmpty() ? "{}" : json);
        } catch (Throwable t) {
            return new JSONObject();
        }
    }

    private static String ok() {
        // The data field is the JSON-encoded string "{}", not a nested object.
        return "{\"ok\":true,\"data\":\"{}\"}";
    }

    private static String fail(String error) {
        try {
            JSONObject o = new JSONObject();
            o.put("ok", false);
            // A null error text becomes "fail".
            o.put("error", error != null ? error : "fail");
            return o.toString();
        } catch (Throwable t) {
            return "{\"ok\":false,\"error\":\"fail\"}";
        }
    }
}
