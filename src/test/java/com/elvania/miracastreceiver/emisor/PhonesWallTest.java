/*
 * Runs a real EmisorServer on loopback, publishes it through CastReceiverService, connects
 * PhoneStandIn clients, and drives MosaicActivity, its panels and overlay windows under
 * Robolectric. until polls a condition for up to five seconds and idles the main looper between
 * checks, so work the server posts to the UI thread lands. Phones are checked through the text
 * messages they receive, such as "C", "W" and "T" lines. tearDown closes the server, clears the
 * published instance and closes every phone, so no port or socket outlives a test.
 */
package com.elvania.miracastreceiver.emisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.elvania.miracastreceiver.R;
import com.elvania.miracastreceiver.service.CastReceiverService;
import com.elvania.miracastreceiver.ui.MosaicActivity;
import com.elvania.miracastreceiver.ui.Panels;
import com.elvania.miracastreceiver.util.AppSettings;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import stubs.PhoneStandIn;

/** Phones over loopback against the server as the service starts it, seen on the split screen. */
@RunWith(RobolectricTestRunner.class)
public class PhonesWallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<PhoneStandIn> phones = new ArrayList<>();
    private EmisorServer server;

    private EmisorServer start() {
        server = new EmisorServer(app);
        server.start();
        // Published here so the activity and panels built later reach this server.
        CastReceiverService.Companion.setEmisor(server);
        return server;
    }

    private PhoneStandIn phone(String name, String key) throws Exception {
        // A null key connects with no key. admissionRules uses a shared key to reconnect.
        PhoneStandIn p = PhoneStandIn.connect("127.0.0.1", EmisorServer.PORT, name, key);
        phones.add(p);
        return p;
    }

    private static void until(BooleanSupplier what) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!what.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Without this, callbacks posted to the main thread would never run, and the condition
            // could never turn true.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The phones cast one after another, with their sound allowed, and the split screen is up. */
    private MosaicActivity wall(String... names) throws Exception {
        EmisorServer emisor = start();
        for (String name : names) {
            phone(name, null);
            // Waits until every phone connected so far has a tile allowed sound, so the phones
            // join in the order given.
            until(() -> emisor.getViews().getValue().getTiles().stream().filter(Mosaic.Tile::getAble).count() == phones.size());
        }
        // Built only after all phones are up, so the first layout already holds every tile.
        return Robolectric.buildActivity(MosaicActivity.class).setup().get();
    }

    private static ViewGroup root(MosaicActivity a) {
        // The activity's own root view, the first child of the content frame.
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static MosaicActivity.TileView tile(MosaicActivity a, String name) {
        ViewGroup root = root(a);
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            // Matches a tile by its label text. The method returns null when no tile has that
            // name.
            if (v instanceof MosaicActivity.TileView && ((MosaicActivity.TileView) v).getLabel().getText().toString().equals(name)) {
                return (MosaicActivity.TileView) v;
            }
        }
        return null;
    }

    private static void tap(View v, long at) {
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // A down and an up at the view's centre, sharing one down time, with the event time 50
            // ms later.
            v.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, action, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        }
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        // Names in the order of the tiles the server publishes now.
        for (Mosaic.Tile t : server.getViews().getValue().getTiles()) names.add(t.getName());
        return names;
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) server.close();
        CastReceiverService.Companion.setEmisor(null);
        for (PhoneStandIn p : phones) p.close();
    }

    @Test
    public void twoPhonesShowAsTilesWithNamesAndPictures() throws Exception {
        MosaicActivity a = wall("Ana", "Beto");
        MosaicActivity.TileView ana = tile(a, "Ana"), beto = tile(a, "Beto");
        until(() -> ana.getPicture().getVisibility() == View.VISIBLE && beto.getPicture().getVisibility() == View.VISIBLE);
    }

    @Test
    public void tapEnlargesWithCapsThenTouchesReachThePhone() throws Exception {
        MosaicActivity a = wall("Ana", "Beto");
        PhoneStandIn ana = phones.get(0), beto = phones.get(1);
        MosaicActivity.TileView tile = tile(a, "Beto");
        // Tapping a tile's surface zooms that phone.
        tap(tile.getSurface(), 0);
        // Beto zoomed, heard, at 30 fps; Ana a thumbnail at 15.
        assertNotNull(beto.await("C 1440 30 1 1", 5000));
        // With two phones, the zoomed tile's long side is 1440. Ana sits alone in the 480-wide
        // column, so her long side is the full 1080 height.
        assertNotNull(ana.await("C 1080 15 0 1", 5000));
        // Touches reach the phone once its picture is gone; bytes that are no picture hide it.
        until(() -> tile.getPicture().getVisibility() == View.VISIBLE);
        // Makes undecodable bytes fail, so the three bytes below do not count as a picture.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        beto.send('P', new byte[] {1, 2, 3});
        until(() -> tile.getPicture().getVisibility() == View.GONE);
        tap(tile.getSurface(), 1000);
        // The first touch message must match in full. The second is only matched by its start.
        assertEquals("T 0 1 0 32767 32767", beto.await("T 0", 5000));
        assertNotNull(beto.await("T 1 1 0", 5000));
    }

    @Test
    public void withConfirmationCancelRefusesAndAcceptAdmits() throws Exception {
        // With confirmation on, each phone raises an overlay window before it is admitted.
        AppSettings.INSTANCE.setConfirmRequired(app, true);
        start();
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        // Ana is cancelled and expects "W 3". Beto is accepted and expects "W 0".
        String[][] cases = {{"Ana", "W 3"}, {"Beto", "W 0"}};
        for (String[] c : cases) {
            PhoneStandIn p = phone(c[0], null);
            until(() -> !windows.getViews().isEmpty());
            View overlay = windows.getViews().get(0);
            assertEquals(c[0] + " quiere proyectar en la pizarra", ((TextView) overlay.findViewById(R.id.tv_request)).getText().toString());
            // The cancel button starts its countdown at 20.
            assertEquals("Cancelar (20)", ((TextView) overlay.findViewById(R.id.btn_cancel)).getText().toString());
            overlay.findViewById(c[1].equals("W 3") ? R.id.btn_cancel : R.id.btn_accept).performClick();
            // The overlay is gone after the click, so the next phone's overlay is the only window.
            assertTrue(windows.getViews().isEmpty());
            assertNotNull(p.await(c[1], 5000));
        }
        // Ana's refused connection ends and only Beto stays on the wall.
        until(() -> phones.get(0).ended() && names().equals(List.of("Beto")));
    }

    @Test
    public void screensRowCutsTheNewestPhones() throws Exception {
        MosaicActivity a = wall("Ana", "Beto", "Caro");
        // The host does nothing; only the screens row is exercised.
        Panels.INSTANCE.showSettings(a, new Panels.Host() {
            @Override public void rename(Function0<Unit> onDone) {}
            @Override public void stopReceiver() {}
            @Override public void backgroundsChanged() {}
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.row_screens).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        until(() -> phones.get(1).ended() && phones.get(2).ended());
        assertEquals(List.of("Ana"), names());
        assertEquals(1, AppSettings.INSTANCE.getScreens(app));
    }

    @Test
    public void panelLayoutButtonsChangeTheLayoutAndDisconnectEmptiesTheWall() throws Exception {
        MosaicActivity a = wall("Ana", "Beto");
        // The activity's last child opens the phones panel.
        root(a).getChildAt(root(a).getChildCount() - 1).performClick();
        Dialog panel = ShadowDialog.getLatestDialog();
        TextView layout = panel.findViewById(R.id.tv_equipos_layout);
        assertEquals("2 de 4 equipos", ((TextView) panel.findViewById(R.id.tv_equipos_count)).getText().toString());
        ((ViewGroup) panel.findViewById(R.id.equipos_layouts)).getChildAt(1).performClick();
        until(() -> layout.getText().toString().equals("Solo uno"));
        assertNotNull(phones.get(0).await("C 1920 30 1 1", 5000));
        // The hidden phone gets the smallest caps with no sound, while the shown one gets full
        // size at 30 fps.
        assertNotNull(phones.get(1).await("C 640 10 0 0", 5000));
        // Turning all phones off ends both connections and closes the wall.
        panel.findViewById(R.id.btn_equipos_all_off).performClick();
        until(() -> phones.get(0).ended() && phones.get(1).ended() && a.isFinishing());
    }

    @Test
    public void admissionRules() throws Exception {
        // Set before start, so the server's wall holds one phone.
        AppSettings.INSTANCE.setScreens(app, 1);
        start();
        // A phone back with its key keeps its tile; its earlier connection is closed.
        PhoneStandIn first = phone("Ana", "k");
        until(() -> names().size() == 1);
        // The same key replaces Ana's tile and gets the full-screen caps.
        assertNotNull(phone("Ana 2", "k").await("C 1920 30", 5000));
        until(first::ended);
        assertEquals(List.of("Ana 2"), names());
        // Past the wall's size: FULL.
        assertEquals("W 2", phone("Beto", null).await("W", 5000));
        // While a foreign caster holds the canvas: BUSY.
        server.cutAll();
        assertTrue(server.getMosaic().foreignStart("Miracast"));
        assertEquals("W 1", phone("Caro", null).await("W", 5000));
    }
}
