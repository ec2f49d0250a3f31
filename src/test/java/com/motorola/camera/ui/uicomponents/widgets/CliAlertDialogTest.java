/*
 * Tests CliAlertDialog, the alert shown on the cover screen, mounted in a FrameLayout on a plain
 * activity. setUp builds a non-cancelable alert with a title, a message and a neutral button whose
 * listener stores the button id it is passed. The tests check that the button reports
 * BUTTON_NEUTRAL and closes the alert. A lid-state broadcast closes it only when the lid opens,
 * without running the button listener. An alert built in STYLE_NOTIFY closes by its dismiss
 * button.
 */
package com.motorola.camera.ui.uicomponents.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.motorola.camera.reflect.CLIManagerFW;
import com.motorola.camera2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The alert the camera shows on the cover screen, as the Controller builds it. */
@RunWith(RobolectricTestRunner.class)
public class CliAlertDialogTest {
    private Activity mActivity;
    private CliAlertDialog mDialog;
    /**
     * -1 means no press, distinct from the BUTTON_NEUTRAL id the listener receives.
     */
    private int mPressed = -1;

    @Before
    public void setUp() {
        // setup() drives the activity through create, start, resume and visible.
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(mActivity);
        mActivity.setContentView(root);
        // The dialog is shown inside this root view of the activity rather than in a window of its
        // own.
        mDialog = new CliAlertDialog(mActivity, root);
        mDialog.setMessage(R.string.cli_perm_required_alert_msg);
        mDialog.setTitle(R.string.perm_required_alert_title);
        mDialog.setNeutralButton(R.string.dialog_got_it, (dialog, which) -> mPressed = which);
        // Not cancelable, yet the lid test below shows that opening the lid still closes it.
        mDialog.setCancelable(false);
        mDialog.show();
    }

    @Test
    public void alertShowsItsTextAndItsButtonAnswersThenCloses() {
        assertEquals(mActivity.getString(R.string.perm_required_alert_title),
                ((TextView) mDialog.findViewById(R.id.title)).getText().toString());
        assertEquals(mActivity.getString(R.string.cli_perm_required_alert_msg),
                ((TextView) mDialog.findViewById(R.id.message)).getText().toString());
        TextView gotIt = mDialog.findViewById(R.id.neutral_button);
        assertEquals(mActivity.getString(R.string.dialog_got_it), gotIt.getText().toString());

        gotIt.performClick();

        // The listener gets the neutral button id as its which argument, and the dialog has closed
        // by the time performClick returns.
        assertEquals(DialogInterface.BUTTON_NEUTRAL, mPressed);
        assertFalse(mDialog.isShowing());
    }

    @Test
    public void onlyOpeningTheLidClosesTheAlert() {
        // The broadcast is delivered on the main looper, so the looper is drained before the
        // dialog state is read.
        mActivity.sendBroadcast(new Intent(CLIManagerFW.ACTION_LID_STATE_CHANGE)
                .putExtra(CLIManagerFW.EXTRA_LID_STATE, CLIManagerFW.LID_CLOSED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mDialog.isShowing());

        mActivity.sendBroadcast(new Intent(CLIManagerFW.ACTION_LID_STATE_CHANGE)
                .putExtra(CLIManagerFW.EXTRA_LID_STATE, CLIManagerFW.LID_OPEN));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(mDialog.isShowing());
        // Still -1: closing because the lid opened does not call the neutral button's listener.
        assertEquals(-1, mPressed);
    }

    @Test
    public void aNotificationClosesByItsDismissButton() {
        // Built with STYLE_NOTIFY and true as its last argument, in a new FrameLayout of its own;
        // it has no buttons set, and its dismiss button closes it.
        CliAlertDialog notice = new CliAlertDialog(mActivity, new FrameLayout(mActivity),
                CliAlertDialog.STYLE_NOTIFY, true);
        notice.setMessage(R.string.cli_perm_required_alert_msg);
        notice.show();
        assertTrue(notice.isShowing());

        notice.findViewById(R.id.dismiss_button).performClick();

        assertFalse(notice.isShowing());
    }
}
