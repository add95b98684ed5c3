/*
 * Runs the game as a MIDlet and keeps its registration settings in static fields that the canvas
 * and the tests read and write directly. The canvas is built on the first startApp and started
 * again on each later call, while destroyApp only asks it to stop. loadSettings and saveSettings
 * move all nine settings through record 1 of the "settings" record store in one fixed field order,
 * so the two methods must change together.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class DragonJewels extends MIDlet {
    /**
     * Static, so the canvas and the tests reach the settings without an instance; together these
     * nine fields are the saved record.
     */
    static int regStep;
    static int codeDigit1;
    static int codeDigit2;
    static int codeDigit3;
    static int keyDigit1;
    static int keyDigit2;
    static int keyDigit3;
    static int regCount;
    static String imei;
    static String referrer;
    /**
     * Null until the first startApp, which is why destroyApp checks it.
     */
    JewelCanvas canvas;

    protected void startApp() {
        // the phone calls startApp again when it resumes a paused MIDlet
        if (this.canvas == null) {
            // getAppProperty returns null when the descriptor has no Referrer attribute.
            referrer = this.getAppProperty("Referrer");
            this.canvas = new JewelCanvas(Display.getDisplay(this), this);
        }

        this.canvas.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (this.canvas != null) {
            // This only requests the stop; the loop thread ends by itself, which is why the tests
            // join it afterwards.
            this.canvas.requestStop();
        }
    }

    final void quit() {
        // The platform does not call destroyApp after notifyDestroyed, so the canvas is stopped
        // here first.
        this.destroyApp(true);
        this.notifyDestroyed();
    }

    // Reads the settings record; where there is none, the fresh values stay.
    final void loadSettings() {
        try {
            // Passing true creates the store on first run, so a new phone gets an empty store
            // instead of an exception.
            RecordStore store = RecordStore.openRecordStore("settings", true);
            if (store.getNumRecords() > 0) {
                // Record ids start at 1 and only one record is kept, so record 1 holds everything;
                // the read order must match the write order in saveSettings.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                imei = in.readUTF();
                regStep = in.readInt();
                codeDigit1 = in.readInt();
                codeDigit2 = in.readInt();
                codeDigit3 = in.readInt();
                keyDigit1 = in.readInt();
                keyDigit2 = in.readInt();
                keyDigit3 = in.readInt();
                regCount = in.readInt();
            }

            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // writeUTF throws on a null imei, and the catch below then leaves the store untouched.
            out.writeUTF(imei);
            out.writeInt(regStep);
            out.writeInt(codeDigit1);
            out.writeInt(codeDigit2);
            out.writeInt(codeDigit3);
            out.writeInt(keyDigit1);
            out.writeInt(keyDigit2);
            out.writeInt(keyDigit3);
            out.writeInt(regCount);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("settings", true);
            // Overwriting record 1 once it exists keeps repeated saves to a single record.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }

            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
