/*
 * Forwards the newest unread inbox SMS to the paired device as "SMS:" plus sender and body, with
 * type 2. Each change callback checks the per-device settings, reads the newest inbox row and
 * drops it if its address, body and date match the last one seen. The sender is shown by contact
 * name when getContactName finds an exact number match, otherwise by the raw address. Only
 * messages that are unread and under 30 seconds old are pushed.
 */
package com.normevia.heart.receiver;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;

import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.SettingsStore;
import com.normevia.heart.util.ZeronerMyApplication;

public class SmsContentObserver extends ContentObserver {
    private Context context;
    /**
     * Holds the address, body and date of the last message seen; the empty start value means the
     * first message always passes.
     */
    String lastMessageKey = "";
    long lastPushTime = 0;

    public SmsContentObserver(Context context, Handler handler) {
        super(handler);
        this.context = context;
    }

    /**
     * Matches the NUMBER column by exact string equality, so "+441234" and "01234" do not match
     * each other; returns "" on a null cursor, no match or an exception.
     */
    public String getContactName(Context context, String phoneNumber) {
        Cursor cursor = null;
        String contactName = "";
        try {
            String[] projection = new String[]{
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER
            };
            cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    projection, ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?",
                    new String[]{phoneNumber}, null);
            if (cursor == null) {
                return "";
            } else if (cursor.getCount() > 0) {
                // When several contacts share the number, only the first row's name is used.
                cursor.moveToPosition(0);
                contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return contactName;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange);

        System.out.println("Observer onchange" + uri);

        Cursor cusor = null;
        try {
            boolean closeAll = SettingsStore.getSettingBoolean(context,ZeronerMyApplication.getInstance().getSession().getBluetoothDeviceId(), "CLOSE_ALL", false);
            boolean closeMessage = SettingsStore.getSettingBoolean(context,ZeronerMyApplication.getInstance().getSession().getBluetoothDeviceId(), "MESSAGE", true);

            Log.d("closeMessage", "onChange: "+closeMessage);
            if (closeAll || !closeMessage) {
                return;
            }

            Uri message = Uri.parse("content://sms/inbox");

            if (context == null) {
                return;
            }
            // Sorting by date descending with LIMIT 1 returns only the newest inbox message.
            cusor = context.getContentResolver().query(message, null, null, null, " date desc LIMIT 1");
            if (cusor != null && cusor.moveToNext()) {

                String smsAddress = cusor.getString(cusor.getColumnIndex("address"));
                String smsBody = cusor.getString(cusor.getColumnIndex("body"));
                int read = cusor.getInt(cusor.getColumnIndex("read"));

                long date = cusor.getLong(cusor.getColumnIndex("date"));
                long currentTime = System.currentTimeMillis();

                // One incoming SMS can fire several change callbacks; all but the first repeat
                // this key and return here.
                if (lastMessageKey.equals(smsAddress + smsBody + date)) {
                    return;
                }
                // The key is stored before the age and read checks, so a stale or already read
                // message is also marked as seen.
                lastMessageKey = smsAddress + smsBody + date;
                lastPushTime = currentTime;

                // With a message date 10 000 ms before now, 10 000 + 30 000 is still past the
                // present, so it is sent; a message 40 s old is not.
                if ((date + 30 * 1000 >= currentTime) && read != 1) {
                    //last 30 seconds
                    String number = "";
                    // For an empty address or this fixed address, number stays empty and the
                    // payload is just "SMS:".
                    if (!HeartUtils.isEmptyValue(smsAddress) && !smsAddress.equals("705224124")) {
                        number = getContactName(context, smsAddress);
                        if (!HeartUtils.isEmptyValue(number)) {
                            // A contact named "Ann" sending "Hi" yields "Ann:Hi", sent as
                            // "SMS:Ann:Hi".
                            number = number + ":" + smsBody;
                        } else {
                            number = smsAddress + ":" + smsBody;
                        }
                    }
                    System.out.println("pushMsg by observer.");
                    HeartUtils.sendCommandData(context, "SMS:" + number, 2);
                    // Closed early here; the isClosed check in finally keeps it from being closed
                    // a second time.
                    cusor.close();
                }
            } else {
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cusor != null && !cusor.isClosed()) {
                cusor.close();
            }
        }
    }
}
