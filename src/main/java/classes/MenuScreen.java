/*
 * Runs the front-end menus as a state machine keyed by the byte field state, which update()
 * advances once per frame and paint() reads to pick a layout: an intro that fades two images in
 * and out, then a language list, a sound prompt, a wrapping main menu, options, graphics quality,
 * help pages, a notice and a level list. update() first carries out any confirmed selection for
 * the current state and then reads new key presses. Choosing an item takes two steps:
 * checkSelectPressed locks input and zeroes tickCounter, paint-side counters later raise
 * pendingAction, and only the following update acts on it, so the red highlight is seen before the
 * screen changes. Choices are written into GameScreen.options, and the language choice reloads
 * GameScreen.stringTable, which every label is read from.
 */
package classes;

import brat2.Brat2;

import java.io.IOException;
import java.util.Timer;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MenuScreen implements Renderable {

  // 11-16 intro fades, 40 sound prompt, 50 main menu, 60 options, 70 help,
  // 90 level list, 100 graphics settings, 110 notice text, 111 language choice
  private byte state;
  /**
   * Top y of the seven-row language list, computed by layoutMenu so that the rows are centred
   * vertically.
   */
  private int menuY;
  /**
   * Indexed by the stringTable entry that labels a main-menu item, which is also the action number
   * that update switches on; setupMenu refreshes entries 0, 1, 5 and 7 before building the visible
   * list.
   */
  private static final boolean[] menuEnabled;
  /**
   * Number of rows in the level list, counting the trailing back entry; it is the modulus that
   * states 90 to 92 use for wrapping.
   */
  private static byte listSize;
  /**
   * Number of rows in menuItems, which the sound prompt, options and graphics layouts draw from
   * the bottom up.
   */
  private static byte itemCount;
  /**
   * Countdown in update calls used by the intro states; when it reaches zero it is reloaded to 1
   * so the fade then steps on every update, or to a longer hold value.
   */
  private byte frameTimer;
  /**
   * Counts painted frames and is shared by drawArrows and drawCursor, so while both run each paint
   * advances it more than once; it is zeroed whenever a key press starts a new countdown.
   */
  private byte tickCounter;
  private BitmapFont font;
  private Image[] images;
  private Image fadeImage;
  private Image backgroundImage;
  private Image[] selectedPalette;
  private Image[] normalPalette;
  /**
   * Tint amount handed to TextUtil.tintImage during the intro, moving between -230 and 0.
   */
  private short fadeOffset;
  private boolean showOverlay;
  private Timer timer;
  private String[] helpLines;
  private String[] menuLabels;
  /**
   * Backing array for the main-menu labels: setupMenu fills its first menuSize slots with the
   * enabled entries.
   */
  private final String[] visibleLabels = new String[10];
  private String[] menuItems;
  private String[] levelLabels;
  private byte menuSize;
  /**
   * Index of the label drawn in row 0 of a wrapping list; the highlighted centre row 2 shows label
   * (scrollOffset + 2) % size.
   */
  private byte scrollOffset;
  /**
   * Maps each visible main-menu row to the stringTable index it came from, which is the action
   * number used when it is chosen.
   */
  private int[] itemIndexes;
  /**
   * Vertical offset, in steps of 4 up to ±24 (one row pitch), used both for sliding a whole list
   * and for sliding the cursor bar.
   */
  private byte scrollPixels;
  /**
   * Row of a wrapping list drawn with the selected palette; it is moved to 1 or 3 while the list
   * slides so that the incoming label lights up early.
   */
  private byte selectedRow;
  /**
   * Chosen row in the fixed lists (language, sound prompt, options, graphics), clamped by update
   * to each list's range.
   */
  private byte selectedItem;
  /**
   * First help line shown; drawHelpText draws six lines from here.
   */
  private short pageIndex;
  private boolean upArrowPressed;
  private boolean downArrowPressed;
  private short cursorX;
  private short cursorY;
  /**
   * Set when a selection is confirmed: it blocks navigation in the list states and turns the
   * cursor bar red until update handles pendingAction.
   */
  private boolean inputLocked;
  /**
   * Raised by drawCursor, or directly by the intro states, and acted on at the top of the next
   * update.
   */
  private boolean pendingAction;
  /**
   * Marks the hold at either end of an intro fade, so that the next countdown expiry moves on to
   * the next state rather than tinting again.
   */
  private boolean fadeTurned;
  /**
   * Records which menu opened the notice in state 110, so that dismissing it returns to the
   * graphics menu (100) or to options.
   */
  private static byte lastMenu;
  /**
   * Cursor y at the start of a slide; scrollUp and scrollDown place the cursor at baseY plus
   * scrollPixels.
   */
  private short baseY;

  MenuScreen(Image[] selectedPalette, Image[] normalPalette) {
    this.frameTimer = 10;
    this.tickCounter = 0;
    this.backgroundImage = null;
    this.selectedPalette = null;
    this.normalPalette = null;
    this.fadeOffset = 0;
    this.showOverlay = false;
    this.timer = null;
    this.helpLines = null;
    // Six blank placeholders so that drawMenuList has labels to index before setupMenu points this
    // at visibleLabels.
    this.menuLabels = new String[] { " ", " ", " ", " ", " ", " " };
    this.menuItems = null;
    this.levelLabels = null;
    this.menuSize = 0;
    this.scrollOffset = 0;
    this.itemIndexes = new int[10];
    this.scrollPixels = 0;
    this.selectedRow = 2;
    this.selectedItem = 0;
    this.upArrowPressed = false;
    this.downArrowPressed = false;
    this.inputLocked = false;
    this.pendingAction = false;
    this.fadeTurned = false;
    this.baseY = 0;
    try {
      // Only the first sheet returned is kept; if loading throws IOException, images stays null
      // and the next line fails.
      this.images = TextUtil.loadImageSheets("/mdec.fpi", new short[] { 0, 1, 3, 4, 5 }, null)[0];
    }
    catch (IOException ignored) {
    }
    // The intro starts on image 3; the fade states later move to image 5.
    this.fadeImage = this.images[3];
    // Reports loading progress twice, once after the images and once after the font.
    GameScreen.addProgress(10);
    this.font = new BitmapFont("/fonts/font.ffp", true);
    this.selectedPalette = selectedPalette;
    this.normalPalette = normalPalette;
    // The font draws with whatever palette was assigned last, so every draw call below sets
    // font.images first.
    this.font.images = selectedPalette;
    GameScreen.addProgress(10);
    this.timer = new Timer();
  }

  final void start() {
    // The first call plays the intro from state 11 with sound turned off; every later call goes
    // straight to the main menu and schedules the timer task.
    if (!Brat2.introShown) {
      GameScreen.options[0] = 0;
      this.state = 11;
      this.frameTimer = 10;
      this.showOverlay = false;
      // The intro fade starts fully tinted; state 11 raises this toward 0.
      this.fadeOffset = -230;
    }
    else {
      this.backgroundImage = this.images[0];
      this.setupMenu();
      this.scheduleTick();
    }
    // Set on every call, so the intro runs only for the first start.
    Brat2.introShown = true;
  }

  final void stop() {
    // Releases the images and cancels the timer; timer is set to null after cancel, so a later
    // scheduleTick call has no timer to use.
    GameScreen.stopMusic();
    this.images = null;
    this.fadeImage = null;
    this.backgroundImage = null;
    this.timer.cancel();
    this.timer = null;
  }

  public final void pause() {
    GameScreen.stopMusic();
  }

  /**
   * Resumes menu music with track 0 and -1 as the second argument, the same call used when sound
   * is switched on.
   */
  public final void activate() {
    GameScreen.playTrack((byte)0, (byte)(-1));
  }

  public final void paint(final Graphics g) {
    switch (this.state) {
      // Language list: seven names at 24-pixel spacing from menuY, with the row equal to
      // selectedItem in the selected palette; if Brat2.languageNames is null, only the background
      // and cursor are drawn.
      case 111:
      case 112:
      case 113: {
        drawBackground(g, this.backgroundImage);
        drawCursor(g);
        if (Brat2.languageNames != null) {
          for (int i = 6; i >= 0; --i) {
            if (i == this.selectedItem) {
              this.font.images = this.selectedPalette;
              // Because >> binds looser than -, this is (240 - width) / 2, which centres the text
              // on the 240-pixel-wide screen.
              this.font.drawString(g, 240 - this.font.stringWidth(Brat2.languageNames[i]) >> 1, this.menuY + i * 24, Brat2.languageNames[i]);
            }
            else {
              this.font.images = this.normalPalette;
              this.font.drawString(g, 240 - this.font.stringWidth(Brat2.languageNames[i]) >> 1, this.menuY + i * 24, Brat2.languageNames[i]);
            }
          }
          return;
        }
        break;
      }
      case 50:
      case 51:
      case 52: {
        drawBackground(g, this.backgroundImage);
        // showOverlay is cleared by setupMenu, so this image appears only when something outside
        // this class sets the flag, such as through setBackground's partner state.
        if (this.showOverlay) {
          g.drawImage(this.images[4], 120, 240, Graphics.TOP | Graphics.HCENTER);
        }
        drawCursor(g);
        // The main menu and the level list share drawMenuList; only the label array and the wrap
        // size differ.
        drawMenuList(g, this.menuLabels, this.menuSize);
        drawArrows(g, true);
        return;
      }
      case 90:
      case 91:
      case 92: {
        drawBackground(g, this.backgroundImage);
        if (this.showOverlay) {
          g.drawImage(this.images[4], 120, 240, Graphics.TOP | Graphics.HCENTER);
        }
        drawCursor(g);
        drawMenuList(g, this.levelLabels, MenuScreen.listSize);
        drawArrows(g, true);
        return;
      }
      case 60:
      case 61:
      case 62: {
        drawBackground(g, this.backgroundImage);
        if (this.showOverlay) {
          g.drawImage(this.images[4], 120, 240, Graphics.TOP | Graphics.HCENTER);
        }
        drawCursor(g);
        if (this.menuItems != null) {
          // Options rows are drawn from 219 in 24-pixel steps; the sound and vibration icons are
          // redrawn on every pass of this loop at rows 222 and 246.
          for (int i = MenuScreen.itemCount - 1; i >= 0; --i) {
            if (i == this.selectedItem) {
              this.font.images = this.selectedPalette;
              this.font.drawString(g, 240 - this.font.stringWidth(this.menuItems[i]) >> 1, 219 + i * 24, this.menuItems[i]);
            }
            else {
              this.font.images = this.normalPalette;
              this.font.drawString(g, 240 - this.font.stringWidth(this.menuItems[i]) >> 1, 219 + i * 24, this.menuItems[i]);
            }
            // Icon choice: 9 or 8 when the option is 1 and 7 or 6 when it is 0, with the odd index
            // used when that row is highlighted; for example, with sound on and row 0 selected,
            // globalImages[9] is drawn.
            int n = 0;
            if (this.selectedItem == 0) {
              n = ((GameScreen.options[0] == 1) ? 9 : 7);
            }
            else {
              n = ((GameScreen.options[0] == 1) ? 8 : 6);
            }
            g.drawImage(GameScreen.globalImages[n], 173, 222, 0);
            if (this.selectedItem == 1) {
              n = ((GameScreen.options[1] == 1) ? 9 : 7);
            }
            else {
              n = ((GameScreen.options[1] == 1) ? 8 : 6);
            }
            g.drawImage(GameScreen.globalImages[n], 173, 246, 0);
          }
          return;
        }
        break;
      }
      case 70: {
        drawBackground(g, this.backgroundImage);
        drawBackdrop(g);
        drawHelpText(g, false, false);
        drawArrows(g, false);
        this.font.images = this.normalPalette;
        // The back label is right-aligned 7 pixels from the right edge and sits on the bottom line
        // of the screen.
        this.font.drawString(g, 240 - this.font.stringWidth(GameScreen.stringTable[GameScreen.backKey]) - 7, 320 - this.font.lineHeight, GameScreen.stringTable[GameScreen.backKey]);
        return;
      }
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16: {
        drawBackground(g, this.images[0]);
        // States 15 and 16 keep the first image as the background with image 4 over it; states 11
        // to 14 paint black over it and show only the fading image.
        if (this.state == 15 || this.state == 16) {
          g.drawImage(this.images[4], 120, 240, Graphics.TOP | Graphics.HCENTER);
          return;
        }
        drawBackground(g, null);
        if (this.showOverlay) {
          g.drawImage(this.fadeImage, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
        }
        return;
      }
      case 110: {
        drawBackground(g, this.backgroundImage);
        drawBackdrop(g);
        drawHelpText(g, true, true);
        this.font.images = this.normalPalette;
        this.font.drawString(g, 240 - this.font.stringWidth(GameScreen.stringTable[GameScreen.backKey]) - 7, 320 - this.font.lineHeight, GameScreen.stringTable[GameScreen.backKey]);
        return;
      }
      case 100:
      case 101:
      case 102: {
        drawBackground(g, this.backgroundImage);
        drawCursor(g);
        if (this.menuItems != null) {
          for (int i = MenuScreen.itemCount - 1; i >= 0; --i) {
            if (i == this.selectedItem) {
              this.font.images = this.selectedPalette;
              this.font.drawString(g, 240 - this.font.stringWidth(this.menuItems[i]) >> 1, 219 + i * 24, this.menuItems[i]);
              // The check mark goes on the row equal to the stored quality level; index 9 is used
              // on the highlighted row and 8 on the others.
              if (GameScreen.options[2] == i) {
                g.drawImage(GameScreen.globalImages[9], 173, 222 + i * 24, 0);
              }
            }
            else {
              this.font.images = this.normalPalette;
              this.font.drawString(g, 240 - this.font.stringWidth(this.menuItems[i]) >> 1, 219 + i * 24, this.menuItems[i]);
              if (GameScreen.options[2] == i) {
                g.drawImage(GameScreen.globalImages[8], 173, 222 + i * 24, 0);
              }
            }
          }
          return;
        }
        break;
      }
      case 40:
      case 41:
      case 42: {
        drawBackground(g, this.backgroundImage);
        drawCursor(g);
        if (this.menuItems != null) {
          for (int i = MenuScreen.itemCount - 1; i >= 0; --i) {
            // Row 0 is the question text and is always drawn highlighted; update keeps
            // selectedItem at 1 or 2, so only yes or no can be chosen.
            if (i == this.selectedItem || i == 0) {
              this.font.images = this.selectedPalette;
              this.font.drawString(g, 240 - this.font.stringWidth(this.menuItems[i]) >> 1, 219 + i * 24, this.menuItems[i]);
            }
            else {
              this.font.images = this.normalPalette;
              this.font.drawString(g, 240 - this.font.stringWidth(this.menuItems[i]) >> 1, 219 + i * 24, this.menuItems[i]);
            }
          }
          return;
        }
        break;
      }
    }
  }

  private static void drawBackdrop(final Graphics g) {
    g.setColor(0);
    // Black panel from y 127 to 294 with top and bottom border images, used behind help and notice
    // text.
    g.fillRect(0, 127, 240, 167);
    g.drawImage(GameScreen.globalImages[1], 0, 128, 0);
    g.drawImage(GameScreen.globalImages[0], 0, 291, 0);
  }

  private void drawMenuList(final Graphics g, final String[] labels, final byte size) {
    if (labels == null) {
      return;
    }
    // The caller's clip is saved so that it can be restored after the list is clipped to its
    // window.
    final int clipX = g.getClipX();
    final int clipY = g.getClipY();
    final int width = g.getClipWidth();
    final int height = g.getClipHeight();
    // Limits the list to a 66-pixel band from y 240, so that rows slid by scrollPixels are cut off
    // at the window edge.
    g.setClip(0, 240, 240, 66);
    for (int i = 0; i < 6; ++i) {
      // The modulo wraps the list; for example, with size 8 and scrollOffset 6 the rows show
      // labels 6, 7, 0, 1, 2, 3.
      final int labelIndex = (this.scrollOffset + i) % size;
      if (i == this.selectedRow) {
        this.font.images = this.selectedPalette;
        this.font.drawString(g, 240 - this.font.stringWidth(labels[labelIndex]) >> 1, 219 + i * 24 + this.scrollPixels, labels[labelIndex]);
      }
      else {
        this.font.images = this.normalPalette;
        this.font.drawString(g, 240 - this.font.stringWidth(labels[labelIndex]) >> 1, 219 + i * 24 + this.scrollPixels, labels[labelIndex]);
      }
    }
    g.setClip(clipX, clipY, width, height);
  }

  private void drawHelpText(final Graphics g, final boolean centerVertically, final boolean centerHorizontally) {
    // When centred, the block of 20-pixel lines is centred in the 163-pixel panel from y 128; for
    // example, with 4 lines top = 128 + ((163 - 80) >> 1) = 169. Otherwise text starts at y 152.
    final int top = centerVertically ? (128 + (163 - this.helpLines.length * 20 >> 1)) : 152;
    for (int i = 5; i >= 0; --i) {
      this.font.images = this.selectedPalette;
      try {
        // Indexing past the end of helpLines throws and is caught, so a short text or the last
        // page just draws fewer lines.
        this.font.drawString(g, centerHorizontally ? (240 - this.font.stringWidth(this.helpLines[this.pageIndex + i]) >> 1) : 10, top + i * 20, this.helpLines[this.pageIndex + i]);
      }
      catch (Exception ex) {}
    }
  }

  private void drawArrows(final Graphics g, final boolean menuLayout) {
    // Index 3 or 5 is the pressed variant of the up or down arrow; they stay shown until
    // tickCounter reaches 3 and then revert.
    final int upIndex = this.upArrowPressed ? 3 : 2;
    final int downIndex = this.downArrowPressed ? 5 : 4;
    g.drawImage(GameScreen.globalImages[upIndex], 116, menuLayout ? 234 : 139, 0);
    g.drawImage(GameScreen.globalImages[downIndex], 116, menuLayout ? 308 : 275, 0);
    // Post-increment, so the arrows revert on the paint where the counter passes from 3 to 4,
    // counting increments from drawCursor too.
    if (this.tickCounter++ == 3) {
      this.downArrowPressed = false;
      this.upArrowPressed = false;
    }
  }

  private void drawCursor(final Graphics g) {
    // Red bar while a selection is pending, dark bar otherwise; it is 206 by 17 pixels at cursorX,
    // cursorY.
    g.setColor(this.inputLocked ? 0xD70000 : 0x3D3729);
    g.fillRoundRect(this.cursorX, this.cursorY, 206, 17, 4, 4);
    if (!this.inputLocked) {
      return;
    }
    // the selection fires a couple of frames after the highlight changes colour
    if (this.tickCounter++ == 2) {
      this.pendingAction = true;
    }
  }

  private static void drawBackground(final Graphics g, final Image image) {
    if (image == null) {
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
    }
    else {
      g.drawImage(image, 0, 0, 0);
    }
    // random diagonal streaks of brightening grey
    int count = 20;
    // Twenty streaks per frame at random positions, redrawn on every paint so the pattern
    // flickers.
    while (count > 0) {
      final int x = TextUtil.randomUpTo(240);
      final int y = TextUtil.randomUpTo(320);
      int color = 0x101010;
      final int length = 3 + TextUtil.randomUpTo(10);
      int i;
      for (i = 0; i < length; ++i) {
        g.setColor(color);
        g.drawLine(x - i, y + i, x - i, y + i);
        // Each pixel is one 0x10 step brighter in all three channels; the colour stays within each
        // channel while the streak length is 14 or less.
        color += 0x101010;
      }
      g.setColor(color);
      // Ends each streak with a short down-left line in the next, brighter colour.
      g.drawLine(x - i, y + i, x - i - 3, y + 3 + i);
      --count;
    }
  }

  private void reset() {
    // Leaving the intro goes through state 15, which waits 40 updates before showing the language
    // list.
    this.state = 15;
    this.frameTimer = 40;
  }

  private void setupMenu() {
    this.showOverlay = false;
    // Entry 0 is shown when options[3] holds a level (0 or more) and entry 1 when options[4] is
    // above 0; entries 5 and 7 depend on optional Brat2 content and a link.
    MenuScreen.menuEnabled[0] = (GameScreen.options[3] >= 0);
    MenuScreen.menuEnabled[1] = (GameScreen.options[4] > 0);
    MenuScreen.menuEnabled[5] = (Brat2.instance.extraContent != null);
    MenuScreen.menuEnabled[7] = (Brat2.instance.linkUrl != null);
    byte menuSize = 0;
    // Copies the enabled entries in index order and compacts them, so visible row k runs action
    // itemIndexes[k].
    for (byte index = 0; index < 10; ++index) {
      if (MenuScreen.menuEnabled[index]) {
        this.visibleLabels[menuSize] = GameScreen.stringTable[index];
        this.itemIndexes[menuSize] = index;
        ++menuSize;
      }
    }
    this.menuSize = menuSize;
    this.state = 50;
    this.cursorX = 17;
    this.cursorY = 265;
    this.menuLabels = this.visibleLabels;
    // Places visible entry 0 in the centre row: (menuSize - 2 + 2) % menuSize = 0.
    this.scrollOffset = (byte)(this.menuSize - 2);
    this.selectedRow = 2;
  }

  public final void update(final GameCanvas gameCanvas) {
    // Runs the action that was confirmed on an earlier frame, after clearing both flags so that
    // navigation is open again.
    if (this.pendingAction) {
      this.pendingAction = false;
      this.inputLocked = false;
      if (this.state == 50) {
        // The chosen item is the one in centre row 2; for example, with menuSize 8 and
        // scrollOffset 1, that is itemIndexes[3].
        switch (this.itemIndexes[(this.scrollOffset + 2) % this.menuSize]) {
          case 0: {
            GameScreen.instance.startLevel(GameScreen.options[3]);
            break;
          }
          case 1: {
            // One more than options[4] levels plus a back entry; for example, options[4] = 3 gives
            // listSize 5 with levels 0 to 3 and back at index 4.
            MenuScreen.listSize = (byte)(GameScreen.options[4] + 2);
            this.levelLabels = new String[MenuScreen.listSize];
            for (int i = 0; i < MenuScreen.listSize; ++i) {
              this.levelLabels[i] = GameScreen.stringTable[GameScreen.levelNameKey + i];
            }
            // The last slot, filled from the level names in the loop, is replaced by the back
            // label.
            this.levelLabels[MenuScreen.listSize - 1] = GameScreen.stringTable[GameScreen.backKey];
            this.state = 90;
            this.cursorX = 17;
            this.cursorY = 265;
            // As in setupMenu, this puts level 0 in the centre row.
            this.scrollOffset = (byte)(MenuScreen.listSize - 2);
            this.selectedRow = 2;
            this.scrollPixels = 0;
            break;
          }
          case 2: {
            GameScreen.instance.startLevel((byte)0);
            break;
          }
          case 3: {
            this.showOptionsMenu();
            break;
          }
          case 4: {
            try {
              // Help text is read from the current language folder and wrapped to the font; a read
              // failure is ignored and helpLines keeps its previous value.
              this.helpLines = TextUtil.loadWrappedLines("/" + Brat2.languageFolders[GameScreen.options[5]] + "/help.txt", this.font);
            }
            catch (IOException ex) {}
            this.state = 70;
            this.pageIndex = 0;
            break;
          }
          case 5: {
            GameScreen.stopMusic();
            // Actions 5 and 8 hand control to GameScreen.scheduleSteps with step 8 or 6; action 5
            // also stops the music first.
            GameScreen.instance.scheduleSteps(null, new byte[] { 8 }, (byte)8);
            this.pageIndex = 0;
            break;
          }
          case 7: {
            GameScreen.stopMusic();
            try {
              // Opens Brat2.instance.linkUrl through the MIDlet platform request; a
              // ConnectionNotFoundException is ignored.
              Brat2.instance.platformRequest(Brat2.instance.linkUrl);
            }
            catch (ConnectionNotFoundException ex2) {}
            this.pageIndex = 0;
            break;
          }
          case 8: {
            GameScreen.instance.scheduleSteps(null, new byte[] { 6 }, (byte)6);
            this.pageIndex = 0;
            break;
          }
          case 9: {
            Brat2.instance.quit();
            break;
          }
        }
      }
      else if (this.state == 60) {
        switch (this.selectedItem) {
          case 0: {
            // Toggles sound between 0 and 1 and starts or stops the menu music to match.
            GameScreen.options[0] = (byte)((GameScreen.options[0] == 1) ? 0 : 1);
            if (GameScreen.options[0] == 1) {
              GameScreen.playTrack((byte)0, (byte)(-1));
              break;
            }
            GameScreen.stopMusic();
            break;
          }
          case 1: {
            // Flips vibration between 0 and 1 and vibrates once as feedback.
            GameScreen.options[1] = (byte)(1 - GameScreen.options[1]);
            GameScreen.vibrate();
            break;
          }
          case 2: {
            this.showGraphicsMenu();
            break;
          }
          default: {
            try {
              // Back saves the options before returning to the main menu; any failure while saving
              // is ignored.
              GameScreen.saveOptions();
            }
            catch (Exception ex3) {}
            this.resetMenu();
            break;
          }
        }
      }
      else if (this.state == 90) {
        // Same centre-row rule as the main menu; every row except the last starts that level
        // number.
        final int n = (this.scrollOffset + 2) % MenuScreen.listSize;
        if (n < MenuScreen.listSize - 1) {
          GameScreen.instance.startLevel((byte)n);
        }
        else {
          this.resetMenu();
          // With back chosen, this puts main-menu visible entry 1 in the centre row: (menuSize - 1
          // + 2) % menuSize = 1.
          this.scrollOffset = (byte)(this.menuSize - 1);
        }
      }
      else if (this.state == 40) {
        // Row 1 is yes and row 2 is no; either choice ends at the main menu.
        if (this.selectedItem == 1) {
          GameScreen.options[0] = 1;
          GameScreen.playTrack((byte)0, (byte)(-1));
        }
        else {
          GameScreen.options[0] = 0;
        }
        this.setupMenu();
      }
      else if (this.state == 111) {
        GameScreen.options[5] = this.selectedItem;
        try {
          // Loads the tutorial and string files for the chosen language; after this, every label
          // comes from the new stringTable.
          GameScreen.tutorialLines = TextUtil.readLines("/" + Brat2.languageFolders[GameScreen.options[5]] + "/tutorial.txt", 0);
          GameScreen.stringTable = TextUtil.readLines("/" + Brat2.languageFolders[GameScreen.options[5]] + "/strings.txt", 0);
        }
        catch (IOException ex4) {}
        // Builds the sound prompt: row 0 is the question, with yes and no below it, and yes is
        // preselected.
        MenuScreen.itemCount = 3;
        this.menuItems = new String[MenuScreen.itemCount];
        this.menuItems[0] = GameScreen.stringTable[GameScreen.enableSoundKey];
        this.menuItems[1] = GameScreen.stringTable[GameScreen.yesKey];
        this.menuItems[2] = GameScreen.stringTable[GameScreen.noKey];
        this.selectedItem = 1;
        this.cursorX = 17;
        // 241 puts the bar on row 1, two pixels above its text at 219 + 24 = 243.
        this.cursorY = 241;
        this.state = 40;
        this.scheduleTick();
      }
      else if (this.state == 100) {
        switch (this.selectedItem) {
          case 3: {
            this.showOptionsMenu();
            break;
          }
          default: {
            // Quality rows 0 to 2 store their index in options[2].
            if (this.selectedItem <= 2) {
              GameScreen.options[2] = this.selectedItem;
              break;
            }
            GameScreen.options[2] = 2;
            try {
              this.helpLines = TextUtil.loadWrappedLines("/" + Brat2.languageFolders[GameScreen.options[5]] + "/nograph.txt", this.font);
            }
            catch (IOException ex5) {}
            // Marks the notice as opened from the graphics menu so that state 110 returns there.
            MenuScreen.lastMenu = 100;
            this.state = 110;
            this.pageIndex = 0;
            break;
          }
        }
      }
      else if (this.state <= 14) {
        // A confirm during any intro state skips the rest of it.
        this.reset();
      }
    }
    // Per-frame work for the current state: the intro states run their fade timers, list states
    // read input unless a selection is locked, and states with a second digit of 1 or 2 animate a
    // slide.
    switch (this.state) {
      case 11: {
        // In the intro, confirm sets pendingAction directly, so the skip happens at the start of
        // the next update without any cursor delay.
        if (this.checkSelectPressed(gameCanvas)) {
          this.pendingAction = true;
          return;
        }
        // After the starting hold of 10 updates, the fade steps once per update because frameTimer
        // is reloaded to 1.
        if (--this.frameTimer == 0) {
          this.showOverlay = true;
          this.frameTimer = 1;
          // Steps of 4 until the tint passes -150, then 10; from -230 it takes 20 steps to reach
          // -150 and 15 more to reach 0.
          this.fadeOffset += (this.fadeOffset > -150) ? 10 : 4;
          // At full strength the plain image is shown and held for 10 updates; the next expiry
          // then moves to state 12.
          if (this.fadeOffset >= 0 && !this.fadeTurned) {
            this.fadeImage = this.images[3];
            this.frameTimer = 10;
            this.fadeTurned = true;
            return;
          }
          if (this.fadeTurned) {
            this.fadeTurned = false;
            this.state = 12;
            this.frameTimer = 10;
            this.tickCounter = -1;
            return;
          }
          // Between the ends, a tinted copy of image 3 is rebuilt on each step.
          this.fadeImage = TextUtil.tintImage(this.images[3], this.fadeOffset);
          return;
        }
        break;
      }
      case 12: {
        if (this.checkSelectPressed(gameCanvas)) {
          this.pendingAction = true;
          return;
        }
        if (--this.frameTimer == 0) {
          this.frameTimer = 1;
          // Fading out runs at 4 per step down to -80 and then at 20, until -230 is reached and
          // held.
          this.fadeOffset -= (this.fadeOffset > -80) ? 4 : 20;
          if (this.fadeOffset <= -230 && !this.fadeTurned) {
            this.frameTimer = 10;
            this.fadeTurned = true;
            return;
          }
          if (this.fadeTurned) {
            this.fadeTurned = false;
            this.state = 13;
            this.frameTimer = 10;
            this.showOverlay = false;
            // Resets the tint and hides the overlay so that state 13 fades image 5 in from the
            // start.
            this.fadeOffset = -230;
            return;
          }
          this.fadeImage = TextUtil.tintImage(this.images[3], this.fadeOffset);
          return;
        }
        break;
      }
      case 13: {
        if (this.checkSelectPressed(gameCanvas)) {
          this.pendingAction = true;
          return;
        }
        if (--this.frameTimer == 0) {
          this.showOverlay = true;
          this.frameTimer = 1;
          this.fadeOffset += (this.fadeOffset > -150) ? 10 : 4;
          if (this.fadeOffset >= 0 && !this.fadeTurned) {
            this.fadeImage = this.images[5];
            this.frameTimer = 10;
            this.fadeTurned = true;
            return;
          }
          if (this.fadeTurned) {
            this.fadeTurned = false;
            this.frameTimer = 10;
            this.tickCounter = -1;
            this.state = 14;
            return;
          }
          this.fadeImage = TextUtil.tintImage(this.images[5], this.fadeOffset);
          return;
        }
        break;
      }
      case 14: {
        if (this.checkSelectPressed(gameCanvas)) {
          this.pendingAction = true;
          return;
        }
        if (--this.frameTimer == 0) {
          this.frameTimer = 1;
          this.fadeOffset -= (this.fadeOffset > -80) ? 4 : 20;
          if (this.fadeOffset <= -230 && !this.fadeTurned) {
            this.showOverlay = false;
            this.frameTimer = 10;
            this.fadeTurned = true;
            return;
          }
          if (this.fadeTurned) {
            this.fadeTurned = false;
            // The second image has faded out, so the intro ends through reset, which leads to
            // state 15.
            this.reset();
            return;
          }
          this.fadeImage = TextUtil.tintImage(this.images[5], this.fadeOffset);
          return;
        }
        break;
      }
      case 15: {
        // After the 40-update wait from reset, this opens the language list and starts the timer
        // task.
        if (--this.frameTimer == 0) {
          this.fadeTurned = false;
          this.backgroundImage = this.images[0];
          this.layoutMenu();
          this.scheduleTick();
          return;
        }
        break;
      }
      case 16: {
        if (this.checkSelectPressed(gameCanvas)) {
          this.pendingAction = true;
          return;
        }
        // Same fade-out steps as state 14, but when it finishes it goes straight to the language
        // list.
        if (--this.frameTimer == 0) {
          this.frameTimer = 1;
          this.fadeOffset -= (this.fadeOffset > -80) ? 4 : 20;
          if (this.fadeOffset <= -230 && !this.fadeTurned) {
            this.showOverlay = false;
            this.frameTimer = 10;
            this.fadeTurned = true;
            return;
          }
          if (this.fadeTurned) {
            this.fadeTurned = false;
            this.backgroundImage = this.images[0];
            this.layoutMenu();
            this.scheduleTick();
            return;
          }
          this.fadeImage = TextUtil.tintImage(this.images[6], this.fadeOffset);
          return;
        }
        break;
      }
      case 40: {
        if (this.inputLocked) {
          return;
        }
        // Like every key test here, this needs both the up flag and a zero count from GameCanvas.
        if (gameCanvas.hasUpInput() && gameCanvas.upInputCount() == 0) {
          --this.selectedItem;
          // Row 0 is the question, so moving up stops at row 1 and no slide starts.
          if (this.selectedItem < 1) {
            this.selectedItem = 1;
            return;
          }
          this.beginTransition((byte)41);
          return;
        }
        if (gameCanvas.hasDownInput() && gameCanvas.downInputCount() == 0) {
          ++this.selectedItem;
          if (this.selectedItem > 2) {
            this.selectedItem = 2;
            return;
          }
          this.beginTransition((byte)42);
          return;
        }
        // Only checks for confirm; the result is handled later through the cursor countdown and
        // pendingAction.
        this.checkSelectPressed(gameCanvas);
        return;
      }
      case 41: {
        this.scrollDown((byte)40);
        return;
      }
      case 42: {
        this.scrollUp((byte)40);
        return;
      }
      case 50: {
        if (this.inputLocked) {
          return;
        }
        // The main menu wraps, so up and down are never clamped; they light the matching arrow and
        // start a list slide.
        if (gameCanvas.hasUpInput() && gameCanvas.upInputCount() == 0) {
          this.upArrowPressed = true;
          this.beginPageUp((byte)52);
          return;
        }
        if (gameCanvas.hasDownInput() && gameCanvas.downInputCount() == 0) {
          this.downArrowPressed = true;
          this.beginPageDown((byte)51);
          return;
        }
        this.checkSelectPressed(gameCanvas);
        return;
      }
      case 51: {
        // Moves the list up 4 pixels per update; after 6 updates it has moved one 24-pixel row and
        // the next label becomes the centre.
        this.scrollPixels -= 4;
        if (this.scrollPixels <= -24) {
          this.state = 50;
          this.scrollOffset = (byte)((this.scrollOffset + 1) % this.menuSize);
          this.scrollPixels = 0;
          this.selectedRow = 2;
          return;
        }
        break;
      }
      case 52: {
        this.scrollPixels += 4;
        if (this.scrollPixels >= 24) {
          this.state = 50;
          // Adding menuSize before subtracting 1 keeps the result non-negative: scrollOffset 0
          // with size 8 becomes 7.
          this.scrollOffset = (byte)((this.scrollOffset + this.menuSize - 1) % this.menuSize);
          this.scrollPixels = 0;
          this.selectedRow = 2;
        }
        break;
      }
      case 60: {
        if (this.inputLocked) {
          return;
        }
        if (gameCanvas.hasUpInput() && gameCanvas.upInputCount() == 0) {
          --this.selectedItem;
          if (this.selectedItem < 0) {
            this.selectedItem = 0;
            return;
          }
          this.beginTransition((byte)61);
          return;
        }
        if (gameCanvas.hasDownInput() && gameCanvas.downInputCount() == 0) {
          ++this.selectedItem;
          if (this.selectedItem > 3) {
            this.selectedItem = 3;
            return;
          }
          this.beginTransition((byte)62);
          return;
        }
        this.checkSelectPressed(gameCanvas);
        return;
      }
      case 61: {
        this.scrollDown((byte)60);
        return;
      }
      case 62: {
        this.scrollUp((byte)60);
        return;
      }
      case 70: {
        if (gameCanvas.hasUpInput() && gameCanvas.upInputCount() == 0) {
          this.upArrowPressed = true;
          this.downArrowPressed = false;
          this.tickCounter = 0;
          this.pageIndex -= (this.pageIndex <= 0) ? 0 : 1;
          return;
        }
        if (gameCanvas.hasDownInput() && gameCanvas.downInputCount() == 0) {
          this.downArrowPressed = true;
          this.upArrowPressed = false;
          this.tickCounter = 0;
          // Stops once the last six lines are shown; for example, 10 lines allow pageIndex 0 to 4.
          this.pageIndex += (this.pageIndex >= this.helpLines.length - 6) ? 0 : 1;
          return;
        }
        // Confirm or key 1 or 2 closes help at once, with no cursor delay, because state 70 draws
        // no cursor.
        if ((gameCanvas.hasNewInput() && gameCanvas.newInputCount() == 0) || (gameCanvas.keysDown[1] && gameCanvas.keyCounts[1] == 0) || (gameCanvas.keysDown[2] && gameCanvas.keyCounts[2] == 0)) {
          this.resetMenu();
          return;
        }
        break;
      }
      case 90: {
        if (this.inputLocked) {
          return;
        }
        if (gameCanvas.hasUpInput() && gameCanvas.upInputCount() == 0) {
          this.upArrowPressed = true;
          this.beginPageUp((byte)92);
          return;
        }
        if (gameCanvas.hasDownInput() && gameCanvas.downInputCount() == 0) {
          this.downArrowPressed = true;
          this.beginPageDown((byte)91);
          return;
        }
        this.checkSelectPressed(gameCanvas);
        return;
      }
      case 91: {
        this.scrollPixels -= 4;
        if (this.scrollPixels <= -24) {
          this.state = 90;
          this.scrollOffset = (byte)((this.scrollOffset + 1) % MenuScreen.listSize);
          this.scrollPixels = 0;
          this.selectedRow = 2;
          return;
        }
        break;
      }
      case 92: {
        this.scrollPixels += 4;
        if (this.scrollPixels >= 24) {
          this.state = 90;
          // Same wrap-safe step back as in state 52, using the level list size.
          this.scrollOffset = (byte)((this.scrollOffset + MenuScreen.listSize - 1) % MenuScreen.listSize);
          this.scrollPixels = 0;
          this.selectedRow = 2;
        }
        break;
      }
      case 100: {
        if (this.inputLocked) {
          return;
        }
        if (gameCanvas.hasUpInput() && gameCanvas.upInputCount() == 0) {
          --this.selectedItem;
          if (this.selectedItem < 0) {
            this.selectedItem = 0;
            return;
          }
          this.beginTransition((byte)101);
          return;
        }
        if (gameCanvas.hasDownInput() && gameCanvas.downInputCount() == 0) {
          ++this.selectedItem;
          if (this.selectedItem > 3) {
            this.selectedItem = 3;
            return;
          }
          this.beginTransition((byte)102);
          return;
        }
        this.checkSelectPressed(gameCanvas);
        return;
      }
      case 101: {
        this.scrollDown((byte)100);
        return;
      }
      case 102: {
        this.scrollUp((byte)100);
        return;
      }
      case 110: {
        // checkSelectPressed locks input; it is unlocked here because the menu opens directly,
        // with no pendingAction step.
        if (this.checkSelectPressed(gameCanvas)) {
          this.inputLocked = false;
          if (MenuScreen.lastMenu == 100) {
            this.showGraphicsMenu();
            return;
          }
          this.showOptionsMenu();
          return;
        }
        break;
      }
      case 111: {
        if (this.inputLocked) {
          return;
        }
        if (gameCanvas.hasUpInput() && gameCanvas.upInputCount() == 0) {
          --this.selectedItem;
          if (this.selectedItem < 0) {
            this.selectedItem = 0;
            return;
          }
          this.beginTransition((byte)112);
          return;
        }
        if (gameCanvas.hasDownInput() && gameCanvas.downInputCount() == 0) {
          ++this.selectedItem;
          // Keeps the cursor on one of the seven languages.
          if (this.selectedItem > 6) {
            this.selectedItem = 6;
            return;
          }
          this.beginTransition((byte)113);
          return;
        }
        this.checkSelectPressed(gameCanvas);
        return;
      }
      case 112: {
        this.scrollDown((byte)111);
        return;
      }
      case 113: {
        this.scrollUp((byte)111);
        return;
      }
    }
  }

  private void scrollUp(final byte state) {
    this.scrollPixels += 4;
    // The cursor slides 4 pixels per update from baseY; after 6 updates it ends 24 pixels lower,
    // one row down, and the state returns to the given list state.
    this.cursorY = (short)(this.baseY + this.scrollPixels);
    if (this.scrollPixels >= 24) {
      this.state = state;
      this.scrollPixels = 0;
    }
  }

  private void scrollDown(final byte state) {
    this.scrollPixels -= 4;
    this.cursorY = (short)(this.baseY + this.scrollPixels);
    // Mirror of scrollUp: the cursor ends 24 pixels above baseY, one row up.
    if (this.scrollPixels <= -24) {
      this.state = state;
      this.scrollPixels = 0;
    }
  }

  private boolean checkSelectPressed(final GameCanvas gameCanvas) {
    // Confirm is a new input with a zero count, or key 1 or 2 with a zero count; on a match, input
    // is locked and the counter that drawCursor uses for its delay is reset.
    if ((gameCanvas.hasNewInput() && gameCanvas.newInputCount() == 0) || (gameCanvas.keysDown[1] && gameCanvas.keyCounts[1] == 0) || (gameCanvas.keysDown[2] && gameCanvas.keyCounts[2] == 0)) {
      this.inputLocked = true;
      this.tickCounter = 0;
      return true;
    }
    return false;
  }

  private void layoutMenu() {
    this.selectedItem = GameScreen.options[5];
    // The list height is 6 * 24 + lineHeight; for example, lineHeight 16 gives 160, so menuY =
    // (320 - 160) / 2 = 80.
    this.menuY = (320 - (7 * this.font.lineHeight + 6 * (24 - this.font.lineHeight))) / 2;
    this.cursorX = 17;
    // The 17-pixel bar is centred on the text line of the saved language; with lineHeight 16, (17
    // - 16) / 2 is 0, so the bar sits at menuY + selectedItem * 24.
    this.cursorY = (short)(this.menuY - (17 - this.font.lineHeight) / 2 + this.selectedItem * 24);
    this.state = 111;
  }

  private void showGraphicsMenu() {
    MenuScreen.itemCount = 4;
    this.menuItems = new String[MenuScreen.itemCount];
    this.menuItems[0] = GameScreen.stringTable[GameScreen.lowKey];
    this.menuItems[1] = GameScreen.stringTable[GameScreen.mediumKey];
    this.menuItems[2] = GameScreen.stringTable[GameScreen.highKey];
    this.menuItems[3] = GameScreen.stringTable[GameScreen.backKey];
    this.selectedItem = 1;
    this.cursorX = 17;
    this.cursorY = 241;
    this.state = 100;
  }

  private final void beginTransition(final byte state) {
    this.state = state;
    this.scrollPixels = 0;
    // Records where the cursor starts, so that scrollUp and scrollDown can compute its position
    // from scrollPixels.
    this.baseY = this.cursorY;
  }

  private final void beginPageDown(final byte state) {
    this.state = state;
    // During a downward slide the row below the centre is highlighted, since its label is moving
    // into the centre.
    this.selectedRow = 3;
    this.tickCounter = 0;
  }

  private final void beginPageUp(final byte state) {
    this.state = state;
    // During an upward slide the row above the centre is highlighted, for the same reason.
    this.selectedRow = 1;
    this.tickCounter = 0;
  }

  private void showOptionsMenu() {
    MenuScreen.itemCount = 4;
    this.menuItems = new String[MenuScreen.itemCount];
    this.menuItems[0] = GameScreen.stringTable[GameScreen.soundKey];
    this.menuItems[1] = GameScreen.stringTable[GameScreen.vibrationKey];
    this.menuItems[2] = GameScreen.stringTable[GameScreen.graphicsKey];
    this.menuItems[3] = GameScreen.stringTable[GameScreen.backKey];
    this.selectedItem = 3;
    // 289 is the bar position for row 3, the preselected back entry: 219 + 3 * 24 - 2.
    this.cursorY = 289;
    this.state = 60;
  }

  private void resetMenu() {
    this.menuItems = null;
    this.inputLocked = false;
    this.helpLines = null;
    // scrollOffset is kept, so the main menu reopens on the item that was left, with the bar on
    // centre row 2.
    this.cursorY = 265;
    this.state = 50;
  }

  private void scheduleTick() {
    // Schedules a single TickTask for this screen after a random multiple of 500 ms; restartTimer
    // schedules the next one.
    this.timer.schedule(new TickTask(this), TextUtil.randomBetween(1, 10) * 500);
  }

  public final void onPointer(final int x, final int y) {
  }

  /**
   * Package-level static accessors give code outside this class access to the private background,
   * the image array and the timer.
   */
  static Image setBackground(final MenuScreen menuScreen, final Image backgroundImage) {
    return menuScreen.backgroundImage = backgroundImage;
  }

  static Image[] getImages(final MenuScreen menuScreen) {
    return menuScreen.images;
  }

  static void restartTimer(final MenuScreen menuScreen) {
    menuScreen.scheduleTick();
  }

  static {
    // One flag per stringTable index 0 to 9; entry 6 is never enabled here, and 0, 1, 5 and 7 are
    // recomputed by setupMenu.
    menuEnabled = new boolean[] { false, false, true, true, true, true, false, true, true, true };
    MenuScreen.listSize = 9;
    MenuScreen.itemCount = 0;
    MenuScreen.lastMenu = 0;
  }
}
