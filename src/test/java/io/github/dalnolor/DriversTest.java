/*
 * Exercises CustomDrivers directly and through the launcher's driver buttons and dialogs under
 * Robolectric. Driver files are built in a temporary folder, either bare libraries from
 * Testing.arm64Library or ZIPs with lib/ entries and an optional meta.json, and are passed as file
 * URIs. The tests check install and selection, list labels and active marks, deletion of a
 * package's files, refusal of non-ARM64 libraries and unclear packages, the minimum API by family,
 * both answers to the interrupted-start dialog, and how packages without driver.json are listed.
 */
package io.github.dalnolor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DriversTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    final Context app = RuntimeEnvironment.getApplication();

    /** A ZIP of meta.json (when given) and the named libraries, each an ARM64 library. */
    File zip(String name, String meta, String... libraries) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(data)) {
            if (meta != null) {
                zip.putNextEntry(new ZipEntry("meta.json"));
                zip.write(meta.getBytes(StandardCharsets.UTF_8));
            }
            for (String library : libraries) {
                zip.putNextEntry(new ZipEntry("lib/" + library));
                // Each library gets the same bytes from the helper.
                zip.write(Testing.arm64Library(""));
            }
        }
        return Testing.write(new File(temp.getRoot(), name), data.toByteArray());
    }

    CustomDrivers.Driver install(String name, byte[] library) throws Exception {
        File file = Testing.write(new File(temp.getRoot(), name), library);
        // The display name is the file name, which the tests below vary to choose the family.
        return CustomDrivers.install(app, Uri.fromFile(file), name);
    }

    static CharSequence[] openList(Launcher launcher) {
        Testing.click(launcher, "Choose driver");
        // Lets the disk job and its posted UI work run before the dialog's items are read.
        Testing.settle(launcher);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
    }

    static void press(Launcher launcher, AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        Testing.settle(launcher);
    }

    @Test
    public void aDriverInstallsIsChosenAndDeleted() throws Exception {
        Launcher launcher = Testing.launcher();
        // Goes through the launcher's import path; the name and packageVersion from meta.json give
        // the label "Turnip v25".
        Testing.pick(launcher, "Import driver", zip("turnip.zip",
            "{\"name\":\"Turnip\",\"libraryName\":\"libvulkan_freedreno.so\",\"packageVersion\":\"v25\"}",
            "libvulkan_freedreno.so"));
        assertEquals("Turnip installed and selected.", ShadowToast.getTextOfLatestToast());
        assertEquals("Using Turnip v25.", launcher.driverStatus.getText().toString());
        assertArrayEquals(new String[] {"System driver", "Turnip v25 (active)"}, openList(launcher));

        // Item 0 is the system driver; the job reopens the list, so the latest dialog shows the
        // new active mark.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Testing.settle(launcher);
        assertEquals("", CustomDrivers.active(app));
        assertEquals("Using the system driver.", launcher.driverStatus.getText().toString());
        assertArrayEquals(new String[] {"System driver (active)", "Turnip v25"},
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());

        // Item 1 opens the driver's own dialog, whose neutral button deletes it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        press(launcher, ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
        assertArrayEquals(new String[] {"System driver (active)"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        // After deletion no "turnip-" folder is left in the drivers folder.
        assertEquals(0, CustomDrivers.directory(app).list((dir, name) -> name.startsWith("turnip-")).length);
    }

    @Test
    public void aLibraryThatIsNoArm64IsRefused() throws Exception {
        Launcher launcher = Testing.launcher();
        Testing.pick(launcher, "Import driver", Testing.write(new File(temp.getRoot(), "libvulkan_freedreno.so"),
            new byte[64]));
        assertEquals("Driver libraries must be Android ARM64 shared objects.", ShadowToast.getTextOfLatestToast());
        assertTrue(CustomDrivers.list(app).isEmpty());
    }

    @Test
    public void anInterruptedStartOffersTheSystemDriver() throws Exception {
        // Negative ("Keep the driver") runs first, then positive; each round installs a fresh
        // driver, which becomes the active one.
        for (int answer : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            CustomDrivers.Driver driver = install("libvulkan_freedreno.so", Testing.arm64Library(""));
            // A pending.txt holding the driver's id marks its last start as unfinished, so the
            // launcher's first status refresh shows the dialog.
            Testing.write(new File(CustomDrivers.directory(app), "pending.txt"), driver.id.getBytes(StandardCharsets.UTF_8));
            Launcher launcher = Testing.launcher();
            AlertDialog dialog = launcher.interruptedDialog;
            assertTrue(dialog.isShowing());
            press(launcher, dialog, answer);
            assertFalse(CustomDrivers.interrupted(app));
            // Keeping leaves the installed driver active; the system choice clears the active id.
            assertEquals(answer == AlertDialog.BUTTON_NEGATIVE ? driver.id : "", CustomDrivers.active(app));
        }
    }

    @Test
    public void familiesFloorsAndPackages() throws Exception {
        CustomDrivers.Driver named = install("libvulkan_freedreno.so", Testing.arm64Library(""));
        // The family comes from the file name here: freedreno gives a "turnip-" id and API 29.
        assertTrue(named.id.startsWith("turnip-"));
        assertEquals(29, named.minApi);
        CustomDrivers.Driver scanned = install("libvulkan.so", Testing.arm64Library("panvk_GetInstanceProcAddr"));
        // With the generic libvulkan.so name, the family is taken from the library's text instead,
        // giving "panvk-" and API 31.
        assertTrue(scanned.id.startsWith("panvk-"));
        assertEquals(31, scanned.minApi);
        assertEquals(34, install("libvulkan_xclipse.so", Testing.arm64Library("")).minApi);
        // This library's text leads to no single accepted family, so the install is refused with
        // the list of families.
        assertEquals("Choose a Turnip, PanVK, PowerVR, or Xclipse driver package.", assertThrows(IOException.class,
            () -> install("libvulkan.so", Testing.arm64Library("Turnip RADV"))).getMessage());
        // Two libraries and no meta.json leave the main library unnamed, so the ZIP is refused.
        File two = zip("driver.zip", null, "libvulkan_freedreno.so", "libextra.so");
        assertEquals("Driver ZIP must specify its main .so in meta.json.", assertThrows(IOException.class,
            () -> CustomDrivers.install(app, Uri.fromFile(two), "driver.zip")).getMessage());

        // A package of an older version, without driver.json, is listed only while it is active.
        CustomDrivers.Driver legacy = install("libvulkan_freedreno.so", Testing.arm64Library(""));
        // The id starts with the package's folder name, up to the first '/'.
        File folder = new File(CustomDrivers.directory(app), legacy.id.substring(0, legacy.id.indexOf('/')));
        assertTrue(new File(folder, "driver.json").delete());
        List<CustomDrivers.Driver> drivers = CustomDrivers.list(app);
        // Four installs succeeded above; the last one, now without driver.json, is still listed
        // because it is the active driver.
        assertEquals(4, drivers.size());
        assertTrue(drivers.stream().anyMatch(driver -> driver.name.equals("Turnip (previous import)")));
        assertTrue(new File(CustomDrivers.directory(app), "active.txt").delete());
        // With active.txt gone, the package without driver.json drops out of the list.
        assertEquals(3, CustomDrivers.list(app).size());
    }
}
