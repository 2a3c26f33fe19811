/*
 * Stand-in for the Processing video library's camera: the served library binds GStreamer 0.10,
 * which Debian no longer ships, and no camera is attached here. A camera's name is the path of an
 * image file that stands for what it sees; the names come from the system property "cameras",
 * comma-separated.
 */
package processing.video;

import processing.core.PApplet;
import processing.core.PImage;

public class Capture extends PImage {
  String name;
  boolean started = false;

  public Capture(PApplet parent, String name) {
    this.parent = parent;
    this.name = name;
  }

  public static String[] list() {
    String cameras = System.getProperty("cameras", "");
    return cameras.isEmpty() ? new String[0] : cameras.split(",");
  }

  public void start() {
    started = true;
  }

  /**
   * Stays true once started, unlike the library's new-frame flag.
   */
  public boolean available() {
    return started;
  }

  public void read() {
    PImage frame = parent.loadImage(name);
    frame.loadPixels();
    init(frame.width, frame.height, RGB);
    pixels = frame.pixels;
  }
}
