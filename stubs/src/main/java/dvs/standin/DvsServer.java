/*
 * Stand-in for the DVS server, the device server that the viewer talks to and that cannot be had
 * here. It listens on loopback on the port given as its first argument and serves on that port:
 *  - POST /RPC2: XML-RPC (camera, device, pos and report calls), kept in memory while it runs;
 *  - GET /stream?camera=N&session=S: a multipart/x-mixed-replace JPEG stream of about ten frames
 *    a second, with frame, pts, name, timestamp and, for a camera with a scale, overlay headers.
 * Usage: DvsServer <port>
 */
package dvs.standin;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.common.XmlRpcStreamRequestConfig;
import org.apache.xmlrpc.server.XmlRpcHttpServer;
import org.apache.xmlrpc.server.XmlRpcNoSuchHandlerException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class DvsServer
{
    /** bCamera, sName, has a scale, is recording */
    private static final Object[][] CAMERAS = {
        { 1, "Scale House", true, true },
        { 2, "Inbound Lane", true, false },
        { 3, "Outbound Lane", false, true },
        { 4, "Yard", false, false },
    };

    private final HttpServer oHttp;
    private final List<Map<String, Object>> rgoReports = new ArrayList<Map<String, Object>>();

    public DvsServer(int bPort) throws IOException
    {
        Map<String, Object> oReport = newReport("Daily Tickets");
        oReport.put("sDevice", "Scale IO");
        oReport.put("sInput", "1O");
        oReport.put("sCamera", "1,2");
        rgoReports.add(oReport);

        oHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), bPort), 0);
        oHttp.setExecutor(Executors.newCachedThreadPool());
        oHttp.createContext("/RPC2", this::handleRpc);
        oHttp.createContext("/stream", this::handleStream);
        oHttp.start();
    }

    public int getPort()
    {
        return oHttp.getAddress().getPort();
    }

    public void stop()
    {
        oHttp.stop(0);
    }

    public static void main(String[] args) throws IOException
    {
        DvsServer oServer = new DvsServer(Integer.parseInt(args[0]));
        System.out.println("DVS stand-in listening on 127.0.0.1:" + oServer.getPort());
    }

    // ---------------------------------------------------------------- XML-RPC

    /** One request's exchange, as the XML-RPC server reads and answers it */
    private static class Connection implements ServerStreamConnection
    {
        final HttpExchange oEx;

        Connection(HttpExchange oEx) { this.oEx = oEx; }

        public InputStream newInputStream() { return oEx.getRequestBody(); }

        public OutputStream newOutputStream() throws IOException
        {
            oEx.sendResponseHeaders(200, 0);
            return oEx.getResponseBody();
        }

        public void close() { }
    }

    private final XmlRpcHttpServer oRpc = new XmlRpcHttpServer() {
        protected void setResponseHeader(ServerStreamConnection oCon, String sName, String sValue)
        {
            ((Connection) oCon).oEx.getResponseHeaders().set(sName, sValue);
        }
    };

    {
        oRpc.setHandlerMapping(sMethod -> {
            return (XmlRpcHandler) (XmlRpcRequest oReq) -> {
                Object[] rgo = new Object[oReq.getParameterCount()];
                for (int ix = 0; ix < rgo.length; ix++)
                    rgo[ix] = oReq.getParameter(ix);
                try
                {
                    return call(sMethod, rgo);
                }
                catch (XmlRpcException e)
                {
                    throw e;
                }
                catch (RuntimeException e)
                {
                    throw new XmlRpcException("Bad arguments for " + sMethod + ": " + e, e);
                }
            };
        });
    }

    private void handleRpc(HttpExchange oEx) throws IOException
    {
        try
        {
            oEx.getResponseHeaders().set("Content-Type", "text/xml");
            oRpc.execute(new XmlRpcHttpRequestConfigImpl(), new Connection(oEx));
        }
        catch (XmlRpcException e)
        {
            oEx.sendResponseHeaders(500, -1);
        }
        oEx.close();
    }

    private synchronized Object call(String sMethod, Object[] rgo) throws XmlRpcException
    {
        if (rgo.length == 0 || !(rgo[0] instanceof String))
            throw new XmlRpcException("The first argument must be the session");
        switch (sMethod)
        {
        case "camera.getCameras":
            List<Object> rgoCam = new ArrayList<Object>();
            for (Object[] o : CAMERAS)
                rgoCam.add(struct("bCamera", o[0], "sName", o[1]));
            return rgoCam.toArray();
        case "device.getDevices":
            return new Object[] { struct("sName", "Scale IO", "bNumInput", 4), struct("sName", "Gate IO", "bNumInput", 2) };
        case "pos.getPosList":
            return new Object[] { struct("bID", 1, "sName", "Scale 1"), struct("bID", 2, "sName", "Scale 2"),
                struct("bID", 5, "sName", "Office") };
        case "report.getReports":
            List<Object> rgoCopy = new ArrayList<Object>();
            for (Map<String, Object> o : rgoReports)
                rgoCopy.add(new HashMap<String, Object>(o));
            return rgoCopy.toArray();
        case "report.addReport":
            if (!isFreeName((String) rgo[1]))
                return false;
            rgoReports.add(newReport((String) rgo[1]));
            return true;
        case "report.deleteReport":
            return rgoReports.remove(findReport((String) rgo[1]));
        case "report.renameReport":
            Map<String, Object> oReport = findReport((String) rgo[1]);
            if (oReport == null || !isFreeName((String) rgo[2]))
                return false;
            oReport.put("sName", rgo[2]);
            return true;
        case "report.saveReport":
            @SuppressWarnings("unchecked")
            Map<String, Object> oNew = (Map<String, Object>) rgo[1];
            oReport = findReport((String) oNew.get("sName"));
            if (oReport == null)
                return false;
            for (String sKey : oReport.keySet())
            {
                if (!oNew.containsKey(sKey) || oNew.get(sKey).getClass() != oReport.get(sKey).getClass())
                    throw new XmlRpcException("Bad report field " + sKey);
            }
            oReport.putAll(oNew);
            return true;
        default:
            throw new XmlRpcNoSuchHandlerException("No such method: " + sMethod);
        }
    }

    private static Map<String, Object> struct(Object... rgo)
    {
        Map<String, Object> o = new LinkedHashMap<String, Object>();
        for (int ix = 0; ix < rgo.length; ix += 2)
            o.put((String) rgo[ix], rgo[ix + 1]);
        return o;
    }

    private static Map<String, Object> newReport(String sName)
    {
        return struct("sName", sName, "sDevice", "", "sInput", "", "sCamera", "", "sPos", "",
            "sEmail1", "", "sEmail2", "", "sEmail3", "", "fMinimalText", false, "bKeep", 10000, "bDelay", 0);
    }

    private Map<String, Object> findReport(String sName)
    {
        for (Map<String, Object> o : rgoReports)
        {
            if (o.get("sName").equals(sName))
                return o;
        }
        return null;
    }

    private boolean isFreeName(String sName)
    {
        return !sName.trim().isEmpty() && findReport(sName) == null;
    }

    // ---------------------------------------------------------------- streams

    private void handleStream(HttpExchange oEx) throws IOException
    {
        Object[] oCamera = null;
        for (String sParam : String.valueOf(oEx.getRequestURI().getQuery()).split("&"))
        {
            for (Object[] o : CAMERAS)
            {
                if (sParam.equals("camera=" + o[0]))
                    oCamera = o;
            }
        }
        if (oCamera == null)
        {
            byte[] rgb = "No such camera\n".getBytes(StandardCharsets.US_ASCII);
            oEx.getResponseHeaders().set("Content-Type", "text/plain");
            oEx.sendResponseHeaders(200, rgb.length);
            oEx.getResponseBody().write(rgb);
            oEx.close();
            return;
        }

        oEx.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
        oEx.sendResponseHeaders(200, 0);
        long bStart = System.currentTimeMillis();
        SimpleDateFormat oStamp = new SimpleDateFormat("yyyyMMddHHmmss");
        try (OutputStream out = oEx.getResponseBody())
        {
            for (int bFrame = 1; ; bFrame++)
            {
                long bNow = System.currentTimeMillis();
                double bPts = (bNow - bStart) / 1000.0;
                byte[] rgbJpeg = drawFrame((String) oCamera[1], new Date(bNow), bPts, (Boolean) oCamera[3]);
                StringBuilder sb = new StringBuilder();
                sb.append("--frame\r\n");
                sb.append("Content-Type: image/jpeg\r\n");
                sb.append("Content-Length: ").append(rgbJpeg.length).append("\r\n");
                sb.append("frame: ").append(bFrame).append("\r\n");
                sb.append("pts: ").append(bPts).append("\r\n");
                sb.append("name: ").append(oCamera[1]).append("\r\n");
                sb.append("timestamp: ").append(oStamp.format(new Date(bNow))).append("\r\n");
                if ((Boolean) oCamera[2])
                    sb.append("overlay: ").append(String.join("~", ticketLines((Integer) oCamera[0], bNow))).append("\r\n");
                sb.append("\r\n");
                out.write(sb.toString().getBytes(StandardCharsets.US_ASCII));
                out.write(rgbJpeg);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(100);
            }
        }
        catch (IOException | InterruptedException e)
        {
            // the client went away
        }
        oEx.close();
    }

    /** The scale ticket of a camera, a new ticket every 20 seconds with a weight that settles */
    private static String[] ticketLines(int bCamera, long bNow)
    {
        long bTicket = bNow / 20000;
        long bWeight = 20000 + (bTicket * 7919 + bCamera * 104729) % 30000;
        long bAge = (bNow % 20000) / 1000;
        return new String[] {
            "TICKET " + (1000 + bTicket % 9000),
            "GROSS " + (bAge < 5 ? bWeight * bAge / 5 : bWeight) + " LB",
            bAge < 5 ? "MOTION" : "STABLE",
        };
    }

    private static byte[] drawFrame(String sName, Date oNow, double bPts, boolean fRecord) throws IOException
    {
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(40, 60, 90));
        g.fillRect(0, 0, 320, 240);
        g.setColor(Color.ORANGE);
        int x = (int) (bPts * 40) % 300;
        g.fillOval(x, 150, 20, 20);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 18));
        g.drawString(sName, 10, 110);
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
        g.drawString(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S").format(oNow), 10, 135);
        g.dispose();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", bos);
        byte[] rgb = bos.toByteArray();
        if (!fRecord)
            return rgb;
        // a COM segment holding "R" right after the JFIF APP0 segment that follows SOI
        int ix = 4 + (((rgb[4] & 0xFF) << 8) | (rgb[5] & 0xFF));
        ByteArrayOutputStream bosRec = new ByteArrayOutputStream();
        bosRec.write(rgb, 0, ix);
        bosRec.write(new byte[] { (byte) 0xFF, (byte) 0xFE, 0, 3, 'R' });
        bosRec.write(rgb, ix, rgb.length - ix);
        return bosRec.toByteArray();
    }
}
