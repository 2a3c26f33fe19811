/*
 * JUnit tests that run a blah sketch without a window and check its menu, password lock, mirrored
 * view, threshold keys and falling drops. start builds the sketch on an offscreen 1280x720 Java2D
 * graphics and calls setup, press feeds key events into keyPressed, and offline unlocks the sketch
 * and picks mode 0. Each test then calls draw and inspects displayImage, the graphics pixels or
 * the drop and slot arrays. The camera tests set the "cameras" property, which Capture.list splits
 * into camera names, and Capture.read loads the named file, so both modes show data/0.png.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import processing.awt.PGraphicsJava2D;
import processing.core.PApplet;

class blahTest {
  // data/0.png is light with a dark block over columns 14-29 of 64, from row 12 of 36 down:
  // mirrored at 1280x720 that block covers x 660-999 from y 240.
  static final String image = new File("src/main/resources/data/0.png").getAbsolutePath();

  blah start() {
    blah s = new blah();
    s.width = 1280;
    s.height = 720;
    PGraphicsJava2D g = new PGraphicsJava2D();
    g.setParent(s);
    g.setPrimary(false);
    g.setSize(s.width, s.height);
    s.g = g;
    g.beginDraw();
    s.sketchPath();
    s.setup();
    return s;
  }

  void press(blah s, char key, int keyCode) {
    s.key = key;
    s.keyCode = keyCode;
    s.keyPressed();
  }

  blah offline() {
    blah s = start();
    // The password is typed before '0', because '0' alone leaves offline mode locked.
    for (char c : s.password.toCharArray()) press(s, c, 0);
    press(s, '0', 0);
    // No slot is due after this fill, so only drops a test adds itself are on screen; the
    // emptiness check after draw in the removal test relies on this.
    Arrays.fill(s.drop_slot_timer, 1e9f);
    return s;
  }

  /**
   * The comparison is inclusive, so a pixel exactly at the threshold counts as dark.
   */
  boolean dark(blah s, int x, int y) {
    return s.brightness(s.displayImage.get(x, y)) <= s.brightness_threshold;
  }

  void assertShowsImageMirrored(blah s) {
    s.draw();
    // (800,400) is inside the mirrored block; 400 falls in the unmirrored span of columns 14-29 (x
    // 280-599), and y 200 is above row 12 (y 240), so neither may be dark.
    assertTrue(dark(s, 800, 400));
    assertFalse(dark(s, 400, 400) || dark(s, 800, 200));
  }

  int inkInRows(blah s, int top, int bottom) {
    s.g.loadPixels();
    int ink = 0;
    // pixels is row-major, so rows top to bottom-1 are indexes top*width up to bottom*width; any
    // nonzero pixel counts as ink.
    for (int i = top * s.width; i < bottom * s.width; i++) if (s.g.pixels[i] != 0) ink++;
    return ink;
  }

  @Test
  void menuListsTheCamerasAndIgnoresAnUnlistedDigit() {
    // The property must be set before start, so that setup sees exactly one camera; with only one,
    // digit 2 selects nothing.
    System.setProperty("cameras", image);
    blah s = start();
    s.draw();
    System.clearProperty("cameras");
    assertTrue(inkInRows(s, 55, 85) > 0);
    assertEquals(0, inkInRows(s, 95, 125));
    press(s, '2', 0);
    assertFalse(s.inputMethodSelected);
  }

  @Test
  void offlineModeStaysLockedUntilThePasswordIsTyped() {
    blah s = start();
    press(s, '0', 0);
    assertFalse(s.inputMethodSelected);
    // The leading "x" shows that a stray key typed before the password does not block the unlock.
    for (char c : ("x" + s.password).toCharArray()) press(s, c, 0);
    assertTrue(s.unlocked);
  }

  @Test
  void offlineModeShowsTheTestImageMirrored() {
    assertShowsImageMirrored(offline());
  }

  @Test
  void cameraModeShowsTheCamerasPictureMirrored() {
    System.setProperty("cameras", image);
    blah s = start();
    s.draw();
    press(s, '1', 0);
    System.clearProperty("cameras");
    assertTrue(s.inputMethodSelected);
    assertShowsImageMirrored(s);
  }

  @Test
  void upAndDownMoveTheThresholdWithinItsRange() {
    blah s = offline();
    press(s, (char) PApplet.CODED, PApplet.UP);
    // One press moves 128 to 129, so after 200 more presses the value stops at 256 instead of 329,
    // and 300 presses down stop at -1.
    assertEquals(129, s.brightness_threshold);
    for (int i = 0; i < 200; i++) press(s, (char) PApplet.CODED, PApplet.UP);
    assertEquals(256, s.brightness_threshold);
    for (int i = 0; i < 300; i++) press(s, (char) PApplet.CODED, PApplet.DOWN);
    assertEquals(-1, s.brightness_threshold);
  }

  @Test
  void spaceTogglesTheBlackAndWhiteView() {
    blah s = offline();
    press(s, ' ', 0);
    s.draw();
    for (int p : s.displayImage.pixels) assertTrue(p == 0xff000000 || p == 0xffffffff);
    press(s, ' ', 0);
    assertShowsImageMirrored(s);
  }

  @Test
  void dropsFallThroughBrightRestOnDarkAboveTheLineAndFallOnBelowIt() {
    blah s = offline();
    blah.TextDrop bright = s.new TextDrop('a', 0, 400, 10, 0.1f, 0, 0, 0);
    blah.TextDrop above = s.new TextDrop('b', 0, 800, 400, 0.1f, 0, 1, 0);
    blah.TextDrop below = s.new TextDrop('c', 0, 800, 600, 0.1f, 0, 2, 0);
    s.td_list.addAll(Arrays.asList(bright, above, below));
    // Backdating the last draw by 100 ms gives draw an elapsed time to move the drops by.
    s.millis_last_draw = s.millis() - 100;
    s.draw();
    assertTrue(bright.ypos > 10);
    // The drop must stop on the block's top edge: dark at its y but light one pixel higher, with
    // speed 0.
    assertTrue(above.ypos < 250 && dark(s, 800, (int) above.ypos) && !dark(s, 800, (int) above.ypos - 1));
    assertEquals(0, above.speed);
    assertTrue(below.ypos > 600);
  }

  @Test
  void dropsPastTheBottomOrAnEdgeAreRemovedAndCounted() {
    blah s = offline();
    // These drops sit at the bottom row and at the left and right edges, in slots 3, 4 and 5.
    s.td_list.add(s.new TextDrop('a', 0, 400, 720, 0, 0, 3, 0));
    s.td_list.add(s.new TextDrop('b', 0, 0, 10, 0, 0, 4, 0));
    s.td_list.add(s.new TextDrop('c', 0, 1279, 10, 0, 0, 5, 0));
    s.draw();
    assertTrue(s.td_list.isEmpty());
    assertArrayEquals(new int[] {1, 1, 1}, Arrays.copyOfRange(s.drop_slot_count, 3, 6));
  }

  @Test
  void slotsSpawnWhenDueAndFreeAndEvictTheirOldestPastTheTimeout() {
    blah s = offline();
    blah.TextDrop waiting = s.new TextDrop('b', 0, 400, 10, 0, 0, 7, 0);
    blah.TextDrop old = s.new TextDrop('c', 0, 400, 10, 0, 0, 8, 0);
    s.td_list.addAll(Arrays.asList(waiting, old));
    s.drop_slot_usage[7] = s.drop_slot_usage[8] = 1;
    // Slots 6 and 7 are due, but only 6 is free, so the single new drop goes there; slot 8 is set
    // up to have its drop evicted and counted.
    s.drop_slot_timer[6] = s.drop_slot_timer[7] = -1;
    s.drop_slot_timer[8] = s.drop_slot_timeout - 1;
    s.draw();
    assertEquals(2, s.td_list.size());
    assertSame(waiting, s.td_list.get(0));
    assertEquals(6, s.td_list.get(1).drop_slot_index);
    assertTrue(s.td_list.get(1).accel >= 0.00005f && s.td_list.get(1).accel < 0.0001f);
    assertTrue(s.drop_slot_timer[6] > 0);
    assertEquals(1, s.drop_slot_count[8]);
    assertEquals(0, s.drop_slot_usage[8]);
  }
}
