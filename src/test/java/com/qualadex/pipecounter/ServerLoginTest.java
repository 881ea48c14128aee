/*
 * Drives the send-to-server flow of ProcessResultActivity under Robolectric against a local
 * KisServer on the port from the kis_url resource. Setup stores a package, opens it, presses send
 * and captures the ServerLogin intent; typeAndSend fills that screen and submits. The first test
 * checks what the server kept, feeds the login result back, and expects the package flagged as
 * sent and its items locked, also after reopening. The second expects an empty field, a wrong
 * password and a stopped server each to keep the screen open and nothing marked sent.
 */
package com.qualadex.pipecounter;

import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;

import com.qualadex.pipecounter.datastorage.PackageItem;
import com.qualadex.pipecounter.ui.server.ServerLogin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.Map;

import kis.KisServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sending a checked package to КИС (the stand-in in stubs/, on the port of R.string.kis_url).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerLoginTest {
    /**
     * Toast expected from both a tap on the image and the delete action once the package is
     * flagged as sent.
     */
    private static final String REFUSED = "Запись отправлена в КИС, редактирование запрещено";

    private KisServer kis;
    private int packageId;
    private ProcessResultActivity result;
    private ShadowActivity.IntentForResult login;

    @Before
    public void openStoredPackageAndPressSend() throws Exception {
        // Only the port of kis_url is used, since the server binds localhost; a URL without a port
        // gives -1, which InetSocketAddress rejects.
        int port = new URL(RuntimeEnvironment.getApplication().getString(R.string.kis_url)).getPort();
        // These credentials must match the pair typeAndSend uses in the success case.
        kis = new KisServer(port, "operator", "secret");
        packageId = ProcessResultActivityTest.storePackage();
        result = ProcessResultActivityTest.open(packageId);
        result.findViewById(R.id.sendToBaseButton).performClick();
        // Kept because receiveResult later needs this intent to route ServerLogin's answer back to
        // the activity.
        login = shadowOf(result).getNextStartedActivityForResult();
    }

    @After
    public void stopKis() {
        // Frees the port so the next test's setup can bind it again.
        kis.stop();
    }

    private ServerLogin typeAndSend(String user, String password) {
        // Each call builds a fresh ServerLogin from the captured intent, so repeated attempts in
        // one test share no field state.
        ServerLogin screen = Robolectric.buildActivity(ServerLogin.class, login.intent).setup().get();
        ((EditText) screen.findViewById(R.id.loginEditText)).setText(user);
        ((EditText) screen.findViewById(R.id.passwordEditText)).setText(password);
        screen.findViewById(R.id.sendButton).performClick();
        return screen;
    }

    @Test
    public void aSentPackageIsMarkedAndOpensReadOnly() throws InterruptedException {
        assertEquals(ServerLogin.class.getName(), login.intent.getComponent().getClassName());
        // The default 0 would only pass if the stored package itself had id 0.
        assertEquals(packageId, login.intent.getIntExtra("com.qualadex.pipecounter.MESSAGE", 0));

        ImageView image = result.findViewById(R.id.resultImageView);
        // Long-pressing near (160,60) selects the circle that the drag and pinch below try to
        // change.
        ProcessResultActivityTest.longPress(image, 160, 60);
        ServerLogin screen = typeAndSend("operator", "secret");
        assertTrue(screen.isFinishing());
        // The server drops the password from the form it keeps, so only the package fields are
        // compared.
        assertEquals(1, kis.packages.size());
        Map<String, String> taken = kis.packages.get(0);
        assertEquals(String.valueOf(packageId), taken.get("id"));
        assertEquals("П-17", taken.get("code"));
        assertEquals("4", taken.get("count"));

        // Robolectric does not deliver activity results by itself; the sent flag is checked only
        // after this hand-over.
        shadowOf(result).receiveResult(login.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertTrue(Helpers.getPackage(packageId).isSended);
        assertFalse(result.findViewById(R.id.sendToBaseButton).isEnabled());
        assertFalse(result.findViewById(R.id.undoButton).isEnabled());
        // The circle selected before the send is neither moved nor resized any more.
        ProcessResultActivityTest.touch(image, MotionEvent.ACTION_DOWN, 160, 60);
        ProcessResultActivityTest.touch(image, MotionEvent.ACTION_MOVE, 180, 100);
        ProcessResultActivityTest.lift(image, 180, 100);
        ProcessResultActivityTest.touch(image, MotionEvent.ACTION_DOWN, 130, 60);
        // Pointer index 1 shifted into the action makes a second-finger-down event; the fingers
        // start 60 apart and then spread to 120.
        ProcessResultActivityTest.touch(image, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 130, 60, 190, 60);
        ProcessResultActivityTest.touch(image, MotionEvent.ACTION_MOVE, 100, 60, 220, 60);
        PackageItem kept = Helpers.getPackageItems(packageId).get(1);
        assertEquals(160, kept.positionX);
        // Position 160 and radius 20 must survive both the drag to (180,100) and the pinch.
        assertEquals(20, kept.radius);
        ProcessResultActivityTest.tap(image, 200, 210);
        assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
        // Cleared so the next check sees only the toast raised by the delete action.
        ShadowToast.reset();
        result.onOptionsItemSelected(new RoboMenuItem(R.id.action_select_all));
        result.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete_package_items));
        assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
        assertEquals(4, Helpers.getPackageItems(packageId).size());

        // A new activity must read the sent flag from storage, not from the first activity's
        // state.
        ProcessResultActivity reopened = ProcessResultActivityTest.open(packageId);
        assertFalse(reopened.findViewById(R.id.sendToBaseButton).isEnabled());
        ShadowToast.reset();
        ProcessResultActivityTest.tap((ImageView) reopened.findViewById(R.id.resultImageView), 200, 210);
        assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
        assertEquals(4, Helpers.getPackageItems(packageId).size());
    }

    @Test
    public void anEmptyFieldAWrongPasswordOrNoServerSendsNothing() {
        // An empty password is rejected on the login screen with its own toast.
        ServerLogin screen = typeAndSend("operator", "");
        assertEquals("Введите логин и пароль", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        screen = typeAndSend("operator", "wrong");
        assertEquals("КИС не принял запись: неверный логин или пароль", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        // The wrong password gets 401 from the server, which keeps nothing.
        assertEquals(0, kis.packages.size());

        // With the server stopped the request cannot connect; the @After stop then runs on an
        // already stopped server.
        kis.stop();
        screen = typeAndSend("operator", "secret");
        assertEquals("Нет связи с КИС", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertFalse(Helpers.getPackage(packageId).isSended);
    }
}
