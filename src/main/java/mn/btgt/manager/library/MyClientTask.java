/*
 * Sends one byte array over a new TCP connection on AsyncTask's background thread and then closes
 * it; the lifecycle callbacks only log.
 */
package mn.btgt.manager.library;

import android.os.AsyncTask;
import android.util.Log;

import java.io.OutputStream;
import java.net.Socket;

public class MyClientTask extends AsyncTask<byte[], Void, Void> {

    Socket socket;
    String dstAddress;
    int dstPort;

    public MyClientTask(String addr, int port) {
        Log.d("My socket", "MyClientTask");
        dstAddress = addr;
        dstPort = port;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.d("My socket", "onPreExecute");
    }

    @Override
    protected Void doInBackground(byte[]... Bytes) {
        Log.d("My socket", "doInBackground");
        try {
            // An AsyncTask instance runs once, so socket is null here and each send needs a new
            // MyClientTask.
            if(socket == null) {
                socket = new Socket(dstAddress, dstPort);
            }
            socket.setKeepAlive(true);
            OutputStream oStream = socket.getOutputStream();
            // Only the first argument is written. Calling execute with none throws inside the try,
            // and the exception is only printed.
            oStream.write(Bytes[0]);
            // Closing a socket's output stream also closes the socket.
            oStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        Log.d("My socket", "onPostExecute");
    }
}
