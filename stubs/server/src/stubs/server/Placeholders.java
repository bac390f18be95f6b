/*
 * Stand-in for the magazine platform's image host (see MagazineServer): the covers, screenshots,
 * banners and article pictures are plain placeholder PNGs drawn at start, one solid shape on a
 * solid background per image, from the list in data/images.json.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

final class Placeholders {

    private Placeholders() {
    }

    /** name -> PNG bytes, for every entry {name, width, height, color "#RRGGBB", shape}. */
    static Map<String, byte[]> draw(JsonArray list) throws IOException {
        Map<String, byte[]> images = new LinkedHashMap<>();
        for (JsonElement element : list) {
            JsonObject item = element.getAsJsonObject();
            images.put(item.get("name").getAsString(), png(
                    item.get("width").getAsInt(),
                    item.get("height").getAsInt(),
                    Color.decode(item.get("color").getAsString()),
                    item.has("shape") ? item.get("shape").getAsString() : "square"));
        }
        return images;
    }

    static byte[] png(int width, int height, Color background, String shape) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(background);
        g.fillRect(0, 0, width, height);

        // The shape takes a colour that stands out from the background: light on dark, dark on light.
        double luminance = (0.299 * background.getRed() + 0.587 * background.getGreen() + 0.114 * background.getBlue()) / 255;
        g.setColor(luminance > 0.5 ? background.darker().darker() : blend(background, Color.WHITE, 0.6));

        int size = Math.min(width, height) / 2;
        int x = (width - size) / 2;
        int y = (height - size) / 2;
        switch (shape) {
            case "circle":
                g.fillOval(x, y, size, size);
                break;
            case "diamond":
                Polygon diamond = new Polygon();
                diamond.addPoint(width / 2, y);
                diamond.addPoint(x + size, height / 2);
                diamond.addPoint(width / 2, y + size);
                diamond.addPoint(x, height / 2);
                g.fillPolygon(diamond);
                break;
            default:
                g.fillRect(x, y, size, size);
                break;
        }
        g.dispose();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Color blend(Color a, Color b, double share) {
        return new Color(
                (int) Math.round(a.getRed() * (1 - share) + b.getRed() * share),
                (int) Math.round(a.getGreen() * (1 - share) + b.getGreen() * share),
                (int) Math.round(a.getBlue() * (1 - share) + b.getBlue() * share));
    }
}
