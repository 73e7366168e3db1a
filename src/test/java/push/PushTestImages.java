package push;

import com.sun.net.httpserver.HttpServer;
import executor.TaskExecutor;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

/** Test support: an image server on this machine and a wait for the SDK's task executor. */
final class PushTestImages {
    /** Serves a w x h PNG at /img.png on a free port; other paths answer 404. */
    static HttpServer serve(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
        byte[] png = out.toByteArray();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/img.png", ex -> {
            ex.getResponseHeaders().add("Content-Type", "image/png");
            ex.sendResponseHeaders(200, png.length);
            ex.getResponseBody().write(png);
            ex.close();
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Waits until the tasks submitted so far have run (the executor runs them in order). */
    static void drainTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        TaskExecutor.getInstance().submit(done::countDown);
        if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("tasks did not finish");
    }
}
