/*
 * Keeps a two-byte game save, the level index then the player health, as record 1 of an MIDP
 * record store named "SaveData". save packs the static PlayScene fields and adds or overwrites
 * that record, load reads them back in the same order and sets SpaceMenuScreen.hasSave to the
 * record count, and delete removes the whole store. Exceptions are swallowed, so a missing store
 * leaves the game values unchanged.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class SaveManager {

    RecordStore store = null;
  

    public final void load() {
        // The stream built below wraps this array before getRecord fills it, so the reads see the
        // record's bytes.
        byte[] data = new byte[30];
        int numRecs;
        try {
            store = RecordStore.openRecordStore("SaveData", false);
            store.closeRecordStore();
        } catch (Exception e) {
        }

        ByteArrayInputStream baInputStream = new ByteArrayInputStream(data);
        DataInputStream dataInputStream = new DataInputStream(baInputStream);
        try {
            store = RecordStore.openRecordStore("SaveData", false);
            numRecs = store.getNumRecords();
            SpaceMenuScreen.hasSave=numRecs;
            // If the store has no record, this throws and both PlayScene fields keep their current
            // values.
            store.getRecord(1, data, 0);
            // The read order must match save's write order: level first, then health.
            PlayScene.levelIndex = dataInputStream.readByte();
            PlayScene.playerHealth = dataInputStream.readByte();
           
           
        } // end try
        catch (Exception err) {
        } finally {
            try {
                baInputStream.close();
                dataInputStream.close();
                store.closeRecordStore();
            } // end try
            catch (Exception err) {
            } // end catch
        } // end finally
    } // end loadRecord

    public final void save() {
        try {
            store = RecordStore.openRecordStore("SaveData", true);
        } catch (Exception e) {
        }
        ByteArrayOutputStream baOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(baOutputStream);
        byte[] data;
        try {

            dataOutputStream.writeByte(PlayScene.levelIndex);
            dataOutputStream.writeByte(PlayScene.playerHealth);
           
            
            data = baOutputStream.toByteArray();
            // The first save finds no records, and addRecord then creates record 1, because MIDP
            // record IDs start at 1. Later saves overwrite that record in place.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            } // end else

        } catch (Exception err) {
            System.out.println("writeRecord" + err);
        } finally {
            try {
                // Clean up
                baOutputStream.close();
                dataOutputStream.close();
                store.closeRecordStore();
            } // end try
            catch (Exception err) {
            } // end catch
        } // end finally
    }

    public final void delete() {
        try {
            store = RecordStore.openRecordStore("SaveData", false);
            if (store.getNumRecords() > 0) {
                // deleteRecordStore fails on a store this MIDlet still has open, so it is closed
                // first.
                store.closeRecordStore();
                RecordStore.deleteRecordStore("SaveData");
            }

            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
