// Stand-in for the daemon (not the daemon itself): a client stream socket
// (client id 8), on which the library sends the data of a config load
// (MaapiOutputStream): [streamId u32][0 u32], then the data until it closes.
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/** One client stream connection: reads the stream's data and hands it to its config load. */
public class StreamConn {

    private final Daemon d;
    private final DataInputStream in;

    public StreamConn(Daemon d, Socket s, DataInputStream in, OutputStream out) {
        this.d = d;
        this.in = in;
    }

    /** Reads the stream id and the data to EOF, then loads the data (MaapiMore). */
    public void run() throws IOException {
        int id = in.readInt();
        in.readInt(); // the client's channel, always 0
        byte[] data = in.readAllBytes();
        MaapiMore.streamData(d, id, data);
    }
}
