/*
 * Runs a Processing sketch that shows a mirrored camera feed, or a still image once offline mode
 * is unlocked, and drops coloured characters that fall through bright pixels and rest on dark
 * ones. Until a key picks the input, draw only prints a numbered menu and keyPressed collects
 * digits or password characters. After that, each frame copies the source into inputImage, mirrors
 * it into displayImage, moves each TextDrop against that image, then spawns or evicts drops per
 * slot. Slot arrays, the timers and millis_since_last_draw carry state between frames.
 */
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PImage;
import processing.video.Capture;

public class blah extends PApplet {
  String[] cameras;
  Capture cam;
  PImage mov;

  PImage inputImage;
  PImage displayImage;

  boolean inputMethodSelected = false;

  int startTime;
  int frame;

  /**
   * Frame number steps up every 100 ms from startTime, e.g. 250 ms gives 1+2=3; the image is
   * reloaded only when that number changes, and it is the same file each time.
   */
  public void loadFrame() {
    int newFrame =  1+(millis()-startTime)/100;
    if (newFrame == frame) return;
    frame = newFrame;
    mov = loadImage("0.png");
    // On a failed load the clock restarts and the method runs once more with frame set back to 1.
    if (mov == null) {
      startTime = millis();
      loadFrame();
    }
  }

  float millis_last_draw = 0;
  float millis_since_last_draw = 0;
  
  /**
   * Pixels brighter than this let drops fall; UP and DOWN move it between -1 and 256.
   */
  float brightness_threshold = 128;
  boolean debugging_mode = false;
  
  class TextDrop { 
    char character;
    int my_color;
    float ypos; 
    float speed; 
    float accel; 
    int x_pixel; 
    int drop_slot_index;
    int drop_number;
    
    /**
     * Only the x position is truncated to an int pixel column; ypos stays fractional so slow drops
     * still advance.
     */
    TextDrop(char c, int col, float x, float y, float s, float a, int dsi, int dn) {
      character = c;
      my_color = col;
      x_pixel = (int) x;
      ypos = y;
      speed = s;
      accel = a;
      drop_slot_index = dsi;
      drop_number = dn;
    }
  };
  
  ArrayList<TextDrop> td_list = new ArrayList<TextDrop>();
  int drop_slot_total = 41;
  float drop_slot_horiz_spacing;
  float drop_slot_horiz_spacing_half;
  /**
   * drop_slot_count counts drops removed from each slot, and it becomes the drop_number of the
   * next spawn, so a lower number means an older drop; drop_slot_usage counts live drops in the
   * slot.
   */
  int drop_slot_count[] = new int[drop_slot_total];
  int drop_slot_usage[] = new int[drop_slot_total];
  int drop_slot_usage_max = 1;
  float drop_slot_timer[] = new float[drop_slot_total];
  float drop_slot_respawn_lower_bound = 3000;
  float drop_slot_respawn_upper_bound = 9000;
  /**
   * A full slot whose timer falls below this, roughly 29 s past due, loses its oldest drop.
   */
  float drop_slot_timeout = -29000;
  
  String text1 = "-454.8900731154792,-93.N5172729221031W324";
  String text2 = "00000000000000000000000000000000000000000";
  char[] textArray1 = text1.toCharArray();
  char[] textArray2 = text2.toCharArray();

  int[] bright_colors = {0xffff0000, 0xffff6e00, 0xffffcc00, 0xffeeff00, 0xff8cff00, 0xff00ff0c, 0xff00ffb6, 0xff00faff, 0xff002eff, 0xff8300ff, 0xffd400ff, 0xffff00aa};
  
  float stable_height = 0;
  
  public void setup() {
    inputImage = createImage(width, height, RGB);
    displayImage = createImage(width, height, RGB);
    
    // With width 1280 each of the 41 slots is about 31.2 px wide, so slot 0 spawns near x 15.6.
    drop_slot_horiz_spacing = (float) width / drop_slot_total;
    drop_slot_horiz_spacing_half = drop_slot_horiz_spacing / 2;
    
    // Integer division gives 1280/45 = 28.
    textSize(width/45);
    fill(0);
    
    for(int i = 0; i < drop_slot_total; i++) {
      drop_slot_count[i] = 0;
      drop_slot_usage[i] = 0;
      drop_slot_timer[i] = random(drop_slot_respawn_lower_bound, drop_slot_respawn_upper_bound);
    }
    
    // At height 720 drops can only come to rest at or above row 480; below it they keep falling
    // through dark pixels.
    stable_height = height*(2.0f/3.0f);
  }
  
  public void draw() {
    if (inputMethodSelected == false) {
      textAlign(LEFT);
         
      // The list is queried again on every frame until a choice is made, and only the first nine
      // entries get a key.
      cameras = Capture.list();
      int y = 40;
  
      text("0: Offline mode, test with image file instead of live camera feed. (OUT)", 20, y);
      y = y + 40;
  
      for (int i = 0; i < min(9, cameras.length); i++) {
       text(Integer.toString(i+1) + ": " + cameras[i], 20, y);
       y = y + 40;
      }
  
      textAlign(CENTER);
      return;
    }
  
    if (cam != null) {
      if (cam.available() == true) {
        cam.read();
      }
      inputImage.copy(cam, 0, 0, cam.width, cam.height, 0, 0, inputImage.width, inputImage.height);
    } else if (mov != null) {
      loadFrame();
      inputImage.copy(mov, 0, 0, mov.width, mov.height, 0, 0, inputImage.width, inputImage.height);
    }
    
    // mirror the image horizontally
    int max_x = displayImage.width - 1;
    for (int y = 0; y < displayImage.height; y++) {
      for (int x = 0; x < displayImage.width; x++) {
         displayImage.pixels[x + y*displayImage.width] = inputImage.pixels[max_x - x + y*displayImage.width];
      }
    }
  
    // show image as 1 bit black and white
    if (debugging_mode) {
      for (int y = 0; y < displayImage.height; y++) {
        for (int x = 0; x < displayImage.width; x++) {
          int pixel_coord = x + y*displayImage.width;
          if (brightness(displayImage.pixels[pixel_coord]) > brightness_threshold) {
            displayImage.pixels[pixel_coord] = color(255); 
          } else {
            displayImage.pixels[pixel_coord] = color(0); 
          }
        }
      }
    }
    
    // Elapsed milliseconds drive both drop motion and slot timers, so speed is in pixels per ms.
    millis_since_last_draw = millis() - millis_last_draw;
    millis_last_draw = millis();
    
    set(0, 0, displayImage);
  
    for(int i = 0; i < td_list.size(); i++) {
      TextDrop td = td_list.get(i);
      boolean remove = false;
      
      int y_pixel = (int) td.ypos;
      int left_x_pixel = td.x_pixel - 1;
      int right_x_pixel = td.x_pixel + 1;
      
      // Drops leave at the bottom or when either neighbour column falls outside the image.
      if ((y_pixel >= displayImage.height) 
         || (left_x_pixel < 0)
         || (right_x_pixel >= displayImage.width)) {
        
        remove = true;
      } else {
        if (brightness(displayImage.pixels[td.x_pixel + y_pixel*displayImage.width]) > brightness_threshold) {
          // Position uses the old speed before acceleration is added, e.g. speed 0.2 over 16 ms
          // moves 3.2 px, then speed grows by accel*16.
          float next_ypos = td.ypos + td.speed*millis_since_last_draw;
          td.speed = td.speed + td.accel*millis_since_last_draw;
          td.ypos = next_ypos;
        } else if (y_pixel <= stable_height) {
          // climb up to the top of the dark region the drop is resting in
          int y = y_pixel - 1;
          // Scanning upward stops at the first bright pixel or past row 0, in which case ypos
          // becomes 0.
          while ((y >= 0) && (brightness(displayImage.pixels[td.x_pixel + y*displayImage.width]) <= brightness_threshold)) {
            --y;
          }
          td.ypos = y + 1;
          td.speed = 0;
        } else {
          float next_ypos = td.ypos + td.speed*millis_since_last_draw;
          td.speed = td.speed + td.accel*millis_since_last_draw;
          td.ypos = next_ypos;
        }
        
        
      }
      
      if (remove) {
        // Stepping i back keeps the next drop, now shifted into this index, from being skipped.
        td_list.remove(i);
        i--;
        ++drop_slot_count[td.drop_slot_index];
        --drop_slot_usage[td.drop_slot_index];
      } else {
        fill(td.my_color);
        text(td.character, td.x_pixel, td.ypos);
      }
    }
  
    for(int i = 0; i < drop_slot_total; i++) {
      if (drop_slot_timer[i] < 0) {
        if (drop_slot_usage[i] < drop_slot_usage_max) {
          // Each slot always shows the same character, and the digit at the same index of
          // textArray2 selects its colour from bright_colors.
          char td_character = textArray1[i];
          int td_color = bright_colors[Character.getNumericValue(textArray2[i])];
          
          td_list.add(new TextDrop(td_character, td_color, (drop_slot_horiz_spacing_half + i*drop_slot_horiz_spacing), 0, random(0, 0.3f), random(0.00005f, 0.0001f), i, drop_slot_count[i]));
          ++drop_slot_usage[i];
          drop_slot_timer[i] = random(drop_slot_respawn_lower_bound, drop_slot_respawn_upper_bound);
        } else if (drop_slot_timer[i] < drop_slot_timeout) {
          int k_oldest = -1;
          
          // With one drop per slot, the first match is the only one, so no drop_number comparison
          // is needed.
          if (drop_slot_usage_max != 1) {
            int oldest = Integer.MAX_VALUE;
            for(int k = 0; k < td_list.size(); k++) {
              if (td_list.get(k).drop_slot_index == i) {
                int dn = td_list.get(k).drop_number;
                if (dn < oldest) {
                  oldest = dn;
                  k_oldest = k;
                }
              }
            }
          } else {
            boolean found = false;
            for(int k = 0; !found && (k < td_list.size()); k++) {
              if (td_list.get(k).drop_slot_index == i) {
                found = true;
                k_oldest = k;
              }
            }
          }
          
          if (k_oldest != -1) {
            td_list.remove(k_oldest);
            ++drop_slot_count[i];
            --drop_slot_usage[i];
          }
        }
      }
      // Runs on every slot each frame, including one just reset above.
      drop_slot_timer[i] = drop_slot_timer[i] - millis_since_last_draw;
    }
  }

  String password = "PASSWORD_PLACEHOLDER";
  String input_token = "";
  boolean unlocked = false;
  
  public void keyPressed() {
    // ESC exits in both states, before any menu handling.
    if (key==ESC) {
      exit();
    }
  
    if (inputMethodSelected == false) {
      // Digit keys are never added to input_token, so the password is matched only from other
      // keys.
      if ((key >= '0') && (key <= '9')) {
        int input = key - '0';
  
        if (input == 0) {
          if (unlocked) {
            startTime = millis();
            loadFrame();
            inputMethodSelected = true;
          } else {
            println("Security question: What is the name of your favorite cat?");
          }
        } else if ((input >= 1) && (input <= 9) && (cameras != null) && (input <= cameras.length)) {
          println("Camera " + input + " selected.");
          cam = new Capture(this, cameras[input - 1]);
          cam.start();
          inputMethodSelected = true;
        }
      } else {
        input_token += key;
        // Matching any substring lets earlier stray keys stay in the token without blocking the
        // unlock.
        if (input_token.indexOf(password) > -1) {
          unlocked = true;
          println("Offline mode unlocked.");
        }
      }
      return;
    } else {
      // Arrow keys arrive as CODED with the direction in keyCode.
      if (key == CODED) {
        if (keyCode == UP) {
         if (brightness_threshold < 256) {
           brightness_threshold += 1;
         }
        } else if (keyCode == DOWN) {
         if (brightness_threshold > -1) {
           brightness_threshold -= 1;
         }
        }
      } else if (key == ' ') {
       debugging_mode = !debugging_mode; 
      }
    }
  }
  
  public void settings() {  
    // Processing requires size here, not in setup, when the sketch runs as a plain Java program.
    size(1280, 720);
  }
  
  static public void main(String[] passedArgs) {
    // The first argument must be the sketch class name; any passed arguments follow it.
    String[] appletArgs = new String[]{"blah"};
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
