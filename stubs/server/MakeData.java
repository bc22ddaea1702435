/*
 * Writes the server stand-in's data folder: placeholder sticker, template and ad pictures (tiny
 * PNG/JPEG/GIF files drawn here), template folders with their meta.json, the ads file, the remote
 * settings, the update APK placeholder and its version. JDK only. Run from the repository root:
 *
 *     java stubs/server/MakeData.java [stubs/server/data]
 */

import javax.imageio.ImageIO;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MakeData {
    static Path data;

    public static void main(String[] args) throws IOException {
        data = Paths.get(args.length > 0 ? args[0] : "stubs/server/data");
        // Sticker categories: <lscId>_<name>, one picture per sticker (<id>.png or .gif).
        sticker("stickers/1_Cute/101.png", new Color(0xFF7AA2), "101");
        sticker("stickers/1_Cute/102.png", new Color(0x7AC7FF), "102");
        sticker("stickers/1_Cute/103.gif", new Color(0xFFD24A), "103");
        sticker("stickers/2_Fun/201.png", new Color(0x8BE07A), "201");
        sticker("stickers/2_Fun/202.png", new Color(0xB48CFF), "202");
        // Template categories: <lszcId>_<name>, one folder per template (its id).
        template("templates/1_Daily/1001", "Sunny", new Color(0xFFE08A), "1", "101");
        template("templates/1_Daily/1002", "Frame", new Color(0x9AD8FF), "0.75", "102");
        template("templates/2_Holiday/2001", "Party", new Color(0xFFB0C8), "1.3333", "201");
        // Ads and pages.
        picture("ads/launch.jpg", 360, 640, new Color(0x3D5AFE), "AD");
        picture("ads/banner.jpg", 640, 200, new Color(0x00BFA5), "AD");
        picture("ads/interstitial.jpg", 480, 640, new Color(0xFF6D00), "AD");
        picture("ads/galleryAd.jpg", 320, 320, new Color(0xAA00FF), "AD");
        picture("ads/bannerAd.jpg", 640, 320, new Color(0xD50000), "AD");
        picture("ads/proPic.jpg", 480, 480, new Color(0xFFAB00), "PRO");
        text("pages/ad.html", "<html><body><h1>Ad page</h1><p>Served by the server stand-in.</p></body></html>\n");
        text("pages/about.html", "<html><body><h1>About us</h1><p>A camera and photo-editing app.</p></body></html>\n");
        text("pages/author.html", "<html><body><h1>Template author</h1></body></html>\n");
        text("share.html", "<html><body><h1>Shared from the camera app</h1></body></html>\n");
        text("ads.properties", String.join("\n",
                "# One ad per slot: <slot>.image (a file under data/; no image = no ad, type 0),",
                "# linkType (1 web page, 2 outside view, 3 download), linkId (a path starting with / is a file",
                "# under data/ served by this server), name, id, isStatAd (1 = report statistics), sortIndex.",
                "launch.image=ads/launch.jpg", "launch.id=9001", "launch.linkType=1", "launch.linkId=/pages/ad.html",
                "launch.name=launch",
                "banner.image=ads/banner.jpg", "banner.id=9002", "banner.linkType=1", "banner.linkId=/pages/ad.html",
                "banner.name=banner",
                "interstitial.image=ads/interstitial.jpg", "interstitial.id=9003", "interstitial.linkType=3",
                "interstitial.linkId=/update/app.apk", "interstitial.name=interstitial",
                "quitPicEdit.image=ads/interstitial.jpg", "quitPicEdit.id=9004", "quitPicEdit.linkType=1",
                "quitPicEdit.linkId=/pages/ad.html", "quitPicEdit.name=quitPicEdit",
                "galleryAd.image=ads/galleryAd.jpg", "galleryAd.id=9005", "galleryAd.linkType=1",
                "galleryAd.linkId=/pages/ad.html", "galleryAd.name=galleryAd", "galleryAd.sortIndex=1",
                "bannerAd.image=ads/bannerAd.jpg", "bannerAd.id=9006", "bannerAd.linkType=1",
                "bannerAd.linkId=/pages/ad.html", "bannerAd.name=bannerAd", "bannerAd.sortIndex=1",
                "proPic.image=ads/proPic.jpg", "proPic.id=9007",
                "# Settings screen ad cards: the slots listed here (with description and color, hex without '#').",
                "setting.slots=setting1", "setting1.image=ads/banner.jpg", "setting1.id=9008", "setting1.linkType=1",
                "setting1.linkId=/pages/ad.html", "setting1.name=setting card",
                "setting1.description=Placeholder ad card", "setting1.color=00BFA5", ""));
        // Remote settings (getConfig.php): types as the app's preferences keep them.
        text("config.json", String.join("\n", "{",
                "  \"adLaunch\": \"true\",", "  \"adPhotoBanner\": \"true\",", "  \"adQuitApp\": \"true\",",
                "  \"adInterstitial\": \"true\",", "  \"adQuitPicEdit\": \"true\",", "  \"adSetting\": \"true\",",
                "  \"adGifBox\": \"true\",", "  \"giftIcon\": \"${base}files/ads/banner.jpg\",",
                "  \"giftUrl\": \"${base}files/pages/ad.html\",", "  \"isNeedUpdate\": true,",
                "  \"showProLaunch\": 3,", "  \"showProSave\": 3", "}", ""));
        text("pro.txt", "# Ids of the stickers and templates only pro users may use\n1002\n202\n");
        // The update: a placeholder APK and the version it carries.
        Path apk = data.resolve("update/app.apk");
        Files.createDirectories(apk.getParent());
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(apk))) {
            ZipEntry entry = new ZipEntry("AndroidManifest.xml");
            entry.setTime(0L);
            zip.putNextEntry(entry);
            zip.write("placeholder update package\n".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        text("update/update.properties", "versionCode=2\nversionName=1.1.0\nforceUpdate=0\n"
                + "description=Placeholder update served by the server stand-in.\n");
    }

    static void sticker(String path, Color color, String label) throws IOException {
        BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(image);
        g.setColor(color);
        g.fillOval(8, 8, 112, 112);
        g.setColor(Color.WHITE);
        g.setStroke(new BasicStroke(6));
        g.drawOval(8, 8, 112, 112);
        label(g, label, 128, 128);
        g.dispose();
        write(path, path.endsWith(".gif") ? toRgb(image, Color.WHITE) : image);
    }

    /**
     * A template folder: preview, background frame, one sticker, meta.json (frame = x and y as
     * fractions, width and height in units of the 375-wide design screen) and its info.
     */
    static void template(String dir, String name, Color color, String scale, String stickerId) throws IOException {
        float s = Float.parseFloat(scale);
        int w = 375;
        int h = Math.round(w / s);
        BufferedImage bg = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = graphics(bg);
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.fillRoundRect(w / 10, h / 10, w * 8 / 10, h * 8 / 10, 24, 24);
        g.dispose();
        write(dir + "/bgImage.jpg", bg);
        BufferedImage preview = new BufferedImage(w / 2, h / 2, BufferedImage.TYPE_INT_RGB);
        g = graphics(preview);
        g.drawImage(bg, 0, 0, w / 2, h / 2, null);
        label(g, name, w / 2, h / 2);
        g.dispose();
        write(dir + "/preview.jpg", preview);
        sticker(dir + "/s" + stickerId + ".png", color.darker(), "★");
        text(dir + "/meta.json", "{\"version\":\"1\",\"scale\":\"" + scale + "\",\"screen\":\"375\",\"andscreen\":\"\","
                + "\"filter\":\"\",\"idDelBackground\":\"0\","
                + "\"stickers\":[{\"file\":\"s" + stickerId + ".png\",\"enable\":false,"
                + "\"frame\":\"{0.65, 0.05, 110, 110}\",\"bounds\":\"{0, 0, 0, 0}\",\"alpha\":\"1\",\"angle\":\"0\","
                + "\"index\":\"1\"}]}\n");
        text(dir + "/template.properties", "name=" + name + "\nauthor=Studio\nauthorPage=/pages/author.html\n");
    }

    static void picture(String path, int w, int h, Color color, String label) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = graphics(image);
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        label(g, label, w, h);
        g.dispose();
        write(path, image);
    }

    static Graphics2D graphics(BufferedImage image) {
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        return g;
    }

    static void label(Graphics2D g, String text, int w, int h) {
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(12, Math.min(w, h) / 5)));
        int tw = g.getFontMetrics().stringWidth(text);
        g.drawString(text, (w - tw) / 2, h / 2 + g.getFontMetrics().getAscent() / 3);
    }

    static BufferedImage toRgb(BufferedImage image, Color background) {
        BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        g.setColor(background);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return rgb;
    }

    static void write(String path, BufferedImage image) throws IOException {
        Path file = data.resolve(path);
        Files.createDirectories(file.getParent());
        String format = path.substring(path.lastIndexOf('.') + 1).replace("jpg", "jpeg");
        try (OutputStream out = Files.newOutputStream(file)) {
            if (!ImageIO.write(image, format, out)) {
                throw new IOException("no writer for " + format);
            }
        }
    }

    static void text(String path, String text) throws IOException {
        Path file = data.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }
}
