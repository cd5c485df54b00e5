final class Shot {
    static void save(String name) {
        try {
            javax.microedition.lcdui.Image img = Game.paint();
            int[] rgb = new int[128 * 160];
            img.getRGB(rgb, 0, 128, 0, 0, 128, 160);
            java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(128 * 3, 160 * 3, java.awt.image.BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 160 * 3; y++) for (int x = 0; x < 128 * 3; x++) b.setRGB(x, y, rgb[(y / 3) * 128 + x / 3]);
            javax.imageio.ImageIO.write(b, "png", new java.io.File("/tmp/w/" + name + ".png"));
        } catch (Exception e) { throw new RuntimeException(e); }
    }
}
