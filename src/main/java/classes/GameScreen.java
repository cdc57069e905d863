/*
 * Runs the game's top-level screen flow as a state machine in which the state byte picks what
 * update and paint do: loading bar, briefing, title menu, level play, comics, scrolling about
 * text, message screens and a notice shown while the screen is not 240 by 320. Screen changes go
 * through scheduleSteps. Steps listed for release are freed on the next update. Steps listed for
 * loading are run by run() on a thread that update starts, and run then switches to the stored
 * target state. stepDone records which numbered steps hold loaded data. Options persist as six
 * bytes in a record store, and readEntities turns level records into actors.
 */
package classes;

import brat2.Brat2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Implements Runnable so that run() can serve as the body of the loader thread started from
 * update. The same instance is also the Renderable that the canvas drives through update and
 * paint.
 */
public final class GameScreen implements Renderable, Runnable {
   /**
    * Set by the constructor. Static helpers such as advanceLevel and readEntities reach the stage
    * through it, so they need a constructed GameScreen first.
    */
   public static GameScreen instance;
   public static GameCanvas canvas = new GameCanvas();
   private static String optionsStoreName = "RMS.Brat2.options";
   /**
    * Layout as used here: [0] is 1 when music is on, [1] is 1 when vibration is on, and [2] is a
    * graphics mode clamped to 0..2 that feeds Stage.setMode and isAllowedAt. [3] is the current
    * level, with a default of -1. [4] is the highest level reached, and [5] indexes
    * Brat2.languageFolders.
    */
   public static byte[] options = new byte[6];
   public static BitmapFont font;
   /**
    * The paint code swaps font.images to the gray set only while drawing loading texts, then
    * restores the white set, which is the default the constructor installs.
    */
   private static Image[] whiteFontImages;
   private static Image[] grayFontImages;
   /**
    * Entry 0 is drawn as the lower border strip and entry 1 as the upper one, on almost every
    * screen.
    */
   public static Image[] globalImages;
   private MenuScreen titleScreen;
   Stage stage;
   /**
    * The values used are: 0 blank while loading without a bar, 1 loading bar, 2 briefing, 3 title
    * menu, 4 level play, 5 comics, 6 about, 8 options form, 9 sending progress, 10 to 15 message
    * screens, and 16 the orientation notice. paint has no case 0, so state 0 draws nothing.
    */
   private byte state;
   /**
    * Holds the state to return to while state 16 covers the screen. changeState writes here
    * instead of to state during that time, so a finished load cannot hide the notice.
    */
   private byte pendingState;
   /**
    * State 16 saves the clip before narrowing it. The first paint in any other state restores it
    * and clears this flag.
    */
   private boolean clipSaved = false;
   private short savedClipX;
   private short savedClipY;
   private short savedClipWidth;
   private short savedClipHeight;
   /**
    * Target state that run() applies through changeState once every load step has finished.
    */
   private byte transition;
   /**
    * Set by scheduleSteps and consumed by the next update under the lock. Entries whose stepDone
    * flag is false are skipped, so releasing an unloaded step does nothing.
    */
   private byte[] releaseSteps;
   private byte[] loadSteps;
   /**
    * Indexed by step number, so every step number must stay below 17. A true entry makes run()
    * skip that step's loading, which lets a step survive across screens until it is released.
    */
   private boolean[] stepDone = new boolean[17];
   /**
    * The loader thread is started by the next update rather than by scheduleSteps itself, so it
    * begins while the lock is held and after pending releases have been done.
    */
   private boolean needsThread;
   /**
    * Only steps 3 (title menu) and 4 (stage) are true here. If any listed load step is flagged,
    * update shows state 1 with a progress bar; otherwise the screen stays in blank state 0 until
    * the load ends.
    */
   private static final boolean[] threadedStepFlags = new boolean[]{
      false, false, false, true, true, false, false, false, false, false, false, false, false, false, false, false, false
   };
   /**
    * Set by step 4 only after the whole level load succeeds. loadLevel, restartLevel and
    * advanceLevel derive paths and the next level from it.
    */
   private byte currentLevel;
   private byte levelToLoad;
   /**
    * loadingImages belongs to step 9 (state 9), while loadingFrames is loaded by update for state
    * 1 and cleared by run() when loading ends.
    */
   private Image[] loadingImages = null;
   private Image[] loadingFrames = null;
   /**
    * Loaded by step 4. Entries 8, 10 and 11 serve as the dialog icons that setDialog picks.
    */
   public static Image[] interfaceImages;
   private String[] dialogLines;
   public static byte margin = 5;
   public static byte gap = 5;
   private static byte textTopOffset = 4;
   /**
    * 0 means text without an icon. 10, 20 and 30 put the icon at the left, and 11, 21 and 31 put
    * it at the right. The tens digit selects which interface image is the icon.
    */
   private byte dialogAlign;
   public static Image iconImage;
   private String[] comicsText;
   private String[] comicsFrame;
   /**
    * Index into comicsText of the entry now being shown. comicsFrame holds that entry wrapped into
    * lines, and comicsFirstLine is the first line of the visible page.
    */
   private int comicsIndex;
   private byte comicsLinesPerPage;
   private byte comicsFirstLine;
   public byte comicsNumber;
   /**
    * Indexed by level number: levels 0, 3 and 8 open with comics 0, 1 and 2, and -1 means the
    * level goes straight to its briefing. Its length of 9 bounds the levels that startLevel
    * accepts to 0..8.
    */
   private static byte[] comicsNumbers = new byte[]{0, -1, -1, 1, -1, -1, -1, -1, 2};
   private Image comicsImage;
   private byte comicsKeyFrame;
   /**
    * Camera targets into the comics image, one per key frame. A "[frame]" marker in the text moves
    * to the next one, and update eases panX and panY toward it.
    */
   private short[][] comicsPanPoints = new short[][]{{0, 0}, {240, 0}, {120, 160}};
   private short panX;
   private short panY;
   private String[] briefLines;
   /**
    * Index into briefLines of the entry being shown. briefPageLines is that entry wrapped to 219
    * pixels, paged linesPerPage lines at a time from firstLineIndex.
    */
   private int briefIndex;
   private byte selectedLevel;
   private String[] briefPageLines = null;
   private byte linesPerPage;
   private byte firstLineIndex;
   private Image[] aboutImages;
   private String[] aboutLines;
   /**
    * Index of the credits marker line, or -1 when the text has none. stayHereLine is the index of
    * the marker ending the top block, which scrolls away while the block after it stops at y 125.
    */
   private short creditsLine;
   private short stayHereLine;
   private short aboutScrollStart;
   private short aboutScrollEnd;
   private short aboutScrollRange;
   /**
    * Per-frame scroll delta. Negative values move the text up, and up and down input keeps it
    * between -7 and 0. Step 6 resets it to -1.
    */
   private short aboutScrollOffset = -1;
   /**
    * These keys are indices into stringTable. levelNameKey plus a level index 0 to 7 reads entries
    * 15 to 22, which sit just below offKey at 23.
    */
   private static byte aboutTitleKey = 8;
   static byte exitKey = 9;
   static byte soundKey = 10;
   static byte vibrationKey = 11;
   static byte backKey = 12;
   static byte restartKey = 13;
   static byte onKey = 14;
   static byte levelNameKey = 15;
   static byte offKey = 23;
   private static byte skipKey = 24;
   private static byte nextKey = 25;
   private static byte briefTitleKey = 27;
   static byte enableSoundKey = 28;
   static byte yesKey = 29;
   static byte noKey = 30;
   static byte graphicsKey = 31;
   static byte highKey = 32;
   static byte mediumKey = 33;
   static byte lowKey = 34;
   private static byte caughtKey = 35;
   static byte menuKey = 36;
   private static byte levelCompleteKey = 37;
   private static byte checkpointKey = 38;
   static byte pauseKey = 39;
   static byte stringKey40 = 40;
   static byte stringKey41 = 41;
   private static byte sendingKey = 42;
   private static byte optionsTitleKey = 43;
   private static byte messageSentKey = 45;
   private static byte messageNotSentKey = 46;
   private static byte stringKey47 = 47;
   private static byte stringKey50 = 50;
   private static byte stringKey51 = 51;
   private static byte stringKey52 = 52;
   private static byte uprightKey = 53;
   static String[] tutorialLines;
   static String[] stringTable;
   /**
    * 0 during normal play, 1 when the level is complete, 3 when the hero was caught and 4 at a
    * checkpoint. A non-zero value suppresses paintOverlay and makes play show a prompt box.
    */
   public static byte menuPhase;
   /**
    * Recreated by every playTrack call that passes the music option check, and set to null by
    * stopMusic.
    */
   private static SoundPlayer music = null;
   /**
    * Wrapped text lines shown by states 9 to 15, filled by load steps 9 to 14.
    */
   private String[] menuItems;
   private OptionsForm optionsForm;
   public static String headerText = null;
   /**
    * The loading bar fills loadingFrames[1] by progress / progressMax, while state 9 uses a fixed
    * divisor of 20 instead. addProgress keeps progress within 0..progressMax.
    */
   private static int progress;
   private static int progressMax;
   /**
    * Counts play frames since a menuPhase prompt began. The prompt and its keys wait for 25
    * frames, except at a checkpoint (phase 4), which responds at once.
    */
   private byte idleFrames = 0;
   private String leftSoftText = "";
   private String rightSoftText = "";
   /**
    * Indexed by level 0..7 to name the tile set directory that step 4 loads.
    */
   private static final String[] tileSetNames = new String[]{
      "bank", "underfloor", "bank", "america", "underfloor", "america", "office", "office"
   };

   static {
      // Opening with create set to false throws when the store does not exist, and the catch then
      // installs the defaults.
      try {
         RecordStore store = RecordStore.openRecordStore(optionsStoreName, false);
         RecordEnumeration records = store.enumerateRecords(null, null, true);
         // When the store exists but holds no record, the array keeps its zero initial values
         // instead of the defaults below, so options[3] is 0, not -1.
         if (records.numRecords() > 0) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(records.nextRecordId())));

            for (int i = 0; i < 6; i++) {
               // saveOptions writes each option as a four-byte int, so every read here is narrowed
               // back to a byte.
               options[i] = (byte)in.readInt();
            }
         }

         // Graphics modes run from 0 to 2. A larger stored value is clamped before isAllowedAt or
         // Stage.setMode can see it.
         if (options[2] > 2) {
            options[2] = 2;
         }

         store.closeRecordStore();
      } catch (Exception e) {
         // Any failure, including a record cut short midway, resets all six options together, so
         // no mix of loaded and default values survives.
         options[0] = 0;
         options[1] = 0;
         options[2] = 2;
         options[3] = -1;
         options[4] = 0;
         options[5] = 0;
      }
   }

   /**
    * Rewrites the options as a single record holding six ints (24 bytes). The static loader reads
    * the first enumerated record, so this method deletes the whole store first to keep it at one
    * record.
    */
   public static void saveOptions() throws RecordStoreException, IOException {
      try {
         // A missing store on first save is expected and ignored. Any other RecordStoreException
         // propagates to the caller, and callers here swallow it.
         RecordStore.deleteRecordStore(optionsStoreName);
      } catch (RecordStoreNotFoundException e) {
      }

      RecordStore store = RecordStore.openRecordStore(optionsStoreName, true);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      for (int i = 0; i < 6; i++) {
         out.writeInt(options[i]);
      }

      store.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
      store.closeRecordStore();
   }

   /**
    * Every slot receives the same reference, so changing one element changes what all the slots
    * see. A count of zero yields an empty array.
    */
   static Sprite[] fillSpriteArray(Sprite sprite, int count) {
      Sprite[] sprites = new Sprite[count];

      for (int i = 0; i < count; i++) {
         sprites[i] = sprite;
      }

      return sprites;
   }

   static byte[] fillByteArray(byte value, int count) {
      byte[] values = new byte[count];

      for (int i = 0; i < count; i++) {
         values[i] = value;
      }

      return values;
   }

   /**
    * True for type 0, types 10 through 13 and type 600.
    */
   public static boolean isSupported(short type) {
      return type == 0 || isBetween10And13(type) || type == 600;
   }

   /**
    * Adds 7 to the shared progress, clamped to progressMax. That is small against the 30 used
    * while the title menu loads, and smaller still against the 10000 used for a level.
    */
   public static void addSmallProgress() {
      addProgress(7);
   }

   public static void addLargeProgress() {
      addProgress(600);
   }

   /**
    * Both bounds are inclusive, so isInRange(10, 10, 13) and isInRange(13, 10, 13) are both true.
    */
   private static boolean isInRange(short value, short min, short max) {
      return value >= min && value <= max;
   }

   static boolean isBetween10And13(short type) {
      return isInRange(type, (short)10, (short)13);
   }

   static boolean isBlankOrBetween10And13(short type) {
      return type == 0 || isBetween10And13(type);
   }

   static boolean isBetween50And54(short type) {
      return isInRange(type, (short)50, (short)54);
   }

   static boolean isBetween55And59(short type) {
      return isInRange(type, (short)55, (short)59);
   }

   static boolean isBetween93And99(short type) {
      return isInRange(type, (short)93, (short)99);
   }

   static boolean isBetween100And149(short type) {
      return isInRange(type, (short)100, (short)149);
   }

   static boolean isBetween150And199(short type) {
      return isInRange(type, (short)150, (short)199);
   }

   static boolean isBetween250And299(short type) {
      return isInRange(type, (short)250, (short)299);
   }

   static boolean isBetween200And299(short type) {
      return isInRange(type, (short)200, (short)299);
   }

   static boolean isBetween340And350(short type) {
      return isInRange(type, (short)340, (short)350);
   }

   static boolean isBetween340And399(short type) {
      return isInRange(type, (short)340, (short)399);
   }

   /**
    * Covers 400 to 449 minus the two sub-ranges 411 to 419 and 420 to 429, which leaves 400 to 410
    * and 430 to 449.
    */
   static boolean isFreeBetween400And449(short type) {
      return isInRange(type, (short)400, (short)449) && !isBetween420And429(type) && !isBetween411And419(type);
   }

   static boolean isBetween400And409(short type) {
      return isInRange(type, (short)400, (short)409);
   }

   static boolean isBetween411And419(short type) {
      return isInRange(type, (short)411, (short)419);
   }

   static boolean isBetween420And429(short type) {
      return isInRange(type, (short)420, (short)429);
   }

   static boolean isBetween450And499(short type) {
      return isInRange(type, (short)450, (short)499);
   }

   static boolean isBetween450And459(short type) {
      return isInRange(type, (short)450, (short)459);
   }

   static boolean isBetween500And509(short type) {
      return isInRange(type, (short)500, (short)509);
   }

   static boolean isBetween510And519(short type) {
      return isInRange(type, (short)510, (short)519);
   }

   /**
    * Returns the first index at or after start whose sprite type lies within minType..maxType,
    * both inclusive. It returns -1 when the array is null, when start is at or past the end, or
    * when nothing matches. Every element from start onward must be non-null.
    */
   static byte indexOfSprite(Sprite[] sprites, short minType, short maxType, short start) {
      if (sprites == null) {
         return -1;
      } else if (start >= sprites.length) {
         return -1;
      } else {
         for (byte i = (byte)start; i < sprites.length; i++) {
            if (isInRange(sprites[i].type, minType, maxType)) {
               return i;
            }
         }

         return -1;
      }
   }

   /**
    * Registers this object as instance before loading anything, so static helpers see it even if a
    * load below fails. All loads share one catch, so a failure leaves every later field in the
    * sequence unset. The initial state 0 paints nothing until showMenu schedules the title menu.
    */
   public GameScreen() {
      instance = this;
      this.state = 0;

      try {
         font = new BitmapFont("/fonts/font.ffp", true);
         Brat2.languages = TextUtil.readLines("/languages.txt", 0);
         whiteFontImages = TextUtil.loadImageSheets("/fonts/white.fpi", null, null)[0];
         grayFontImages = TextUtil.loadImageSheets("/fonts/gray.fpi", null, null)[0];
         // Installs the white sheet as the default font images. The paint code temporarily swaps
         // in the gray sheet and puts this one back afterwards.
         font.images = whiteFontImages;
         globalImages = TextUtil.loadImageSheets("/global.fpi", null, null)[0];
      } catch (Throwable e) {
      }
   }

   public static void playTrack(byte track, byte mode) {
      // Does nothing unless the music option is exactly 1. Otherwise any current player is closed,
      // and a new SoundPlayer is built whose track 0 is the first file added below and whose track
      // 1 is the comics file.
      if (options[0] == 1) {
         stopMusic();
         music = new SoundPlayer();
         music.volume = 90;
         music.addTrack("/sound/Melody2.mid", "audio/midi");
         music.addTrack("/sound/comics.mid", "audio/midi");
         if (music.volume > 0
            && (music.currentPlayer == null || music.currentPlayer.getState() != Player.STARTED || music.priorities[track] >= music.currentPriority)) {
            if (music.currentPlayer != null && music.currentPlayer.getState() == Player.STARTED) {
               try {
                  music.currentPlayer.stop();
                  music.currentPlayer.setMediaTime(0L);
               } catch (MediaException e) {
               }
            }

            music.currentPlayer = music.players[track];

            try {
               // A loop count of -1 repeats the track until it is stopped or closed. Media errors
               // are swallowed, which leaves the game silent rather than interrupted.
               music.currentPlayer.setLoopCount(-1);
               music.currentPlayer.start();
            } catch (MediaException e) {
            }

            music.currentPriority = music.priorities[track];
         }
      }
   }

   /**
    * Closing the current player frees its resources. Setting music to null makes the next
    * playTrack build a fresh SoundPlayer.
    */
   public static void stopMusic() {
      if (music != null) {
         if (music.currentPlayer != null) {
            music.currentPlayer.close();
         }

         music = null;
      }
   }

   /**
    * Vibrates for 500 ms, but only when the vibration option is exactly 1.
    */
   public static void vibrate() {
      if (options[1] == 1) {
         Display.getDisplay(Brat2.instance).vibrate(500);
      }
   }

   /**
    * Clamps to 0..progressMax. For example, with progressMax 30 and progress 28, adding 7 gives
    * 30. A negative amount that would drop below zero gives 0.
    */
   static void addProgress(int amount) {
      progress += amount;
      if (progress > progressMax) {
         progress = progressMax;
      } else if (progress < 0) {
         progress = 0;
      }
   }

   /**
    * Draws over the stage only while menuPhase is 0, with originY set topBorder above top. Mode 0
    * draws the status bar when it is visible. Modes 1 to 3 blacken the area above topBorder and
    * below bottomBorder and draw the border strips at those edges. Mode 1 also draws any dialog
    * set by setDialog, with its Skip and Next labels.
    */
   public final void paintOverlay(Graphics g, short left, short top, short width, short height, short topBorder, short bottomBorder, short mode) {
      if (menuPhase == 0) {
         short originX = left;
         short originY = (short)(top - topBorder);
         switch (mode) {
            case 0:
               if (this.stage.statusBar.visible) {
                  this.stage.statusBar.paint(g, originX, originY, (short)320);
               }
               break;
            case 1:
               g.setColor(0);
               g.fillRect(originX, originY, left - originX, 320);
               g.fillRect(left + width, top, left - originX, 320);
               g.fillRect(left, originY, 240, topBorder);
               g.fillRect(left, originY + bottomBorder, 240, 320 - bottomBorder);
               g.drawImage(globalImages[1], left, originY + topBorder - globalImages[1].getHeight(), 0);
               g.drawImage(globalImages[0], left, originY + bottomBorder, 0);
               if (this.dialogLines != null) {
                  // Centres the icon in a 53-pixel band at the top. For example, an icon 33 pixels
                  // high lands at originY + 10.
                  int iconY = originY + (53 - iconImage.getHeight() >> 1);
                  switch (this.dialogAlign) {
                     case 0:
                        for (int i = 0; i < this.dialogLines.length; i++) {
                           // Dialog lines are spaced one pixel tighter than the font's line
                           // height.
                           font.drawString(g, originX + margin, originY + textTopOffset + i * (font.lineHeight - 1), this.dialogLines[i]);
                        }
                        break;
                     case 10:
                     case 20:
                     case 30:
                        g.drawImage(iconImage, originX + margin, iconY, 0);

                        for (int i = 0; i < this.dialogLines.length; i++) {
                           font.drawString(
                              g,
                              originX + margin + iconImage.getWidth() + gap,
                              originY + textTopOffset + i * (font.lineHeight - 1),
                              this.dialogLines[i]
                           );
                        }
                        break;
                     case 11:
                     case 21:
                     case 31:
                        g.drawImage(iconImage, originX + width - iconImage.getWidth() - margin, iconY, 0);

                        for (int i = 0; i < this.dialogLines.length; i++) {
                           font.drawString(g, originX + margin, originY + textTopOffset + i * (font.lineHeight - 1), this.dialogLines[i]);
                        }
                  }

                  // The Skip and Next labels are drawn only while a dialog is showing, and sit
                  // three pixels above the bottom of the 320-pixel screen.
                  font.drawString(g, originX + 5, originY + 320 - font.lineHeight - 3, stringTable[skipKey]);
                  font.drawString(
                     g, originX + 240 - font.stringWidth(stringTable[nextKey]) - 5, originY + 320 - font.lineHeight - 3, stringTable[nextKey]
                  );
               }
               break;
            case 2:
            case 3:
               g.setColor(0);
               g.fillRect(originX, originY, left - originX, 320);
               g.fillRect(left + width, top, left - originX, 320);
               g.fillRect(left, originY, 240, topBorder);
               g.fillRect(left, originY + bottomBorder, 240, 320 - bottomBorder);
               g.drawImage(globalImages[1], left, originY + topBorder - globalImages[1].getHeight(), 0);
               g.drawImage(globalImages[0], left, originY + bottomBorder, 0);
         }
      }
   }

   /**
    * A null text clears the dialog. Otherwise the tens digit of align picks the icon, and the text
    * is wrapped to the space left beside it. Icon alignments need interfaceImages, so step 4 must
    * have loaded. An align value not listed below keeps the previous dialog lines.
    */
   public final void setDialog(String text, byte align) {
      if (text == null) {
         this.dialogLines = null;
      } else {
         this.dialogAlign = align;
         switch (this.dialogAlign) {
            case 10:
            case 11:
               iconImage = interfaceImages[8];
               break;
            case 20:
            case 21:
               iconImage = interfaceImages[11];
               break;
            case 30:
            case 31:
               iconImage = interfaceImages[10];
         }

         switch (this.dialogAlign) {
            case 0:
               // With no icon the wrap width is 240 minus both margins, which is 230.
               this.dialogLines = TextUtil.wrapText(text, 240 - (margin << 1), font);
               break;
            case 10:
            case 11:
            case 20:
            case 21:
            case 30:
            case 31:
               // With an icon, its width and the gap are also subtracted. For example, a 40-pixel
               // icon leaves 230 - 40 - 5 = 185 pixels for the text.
               this.dialogLines = TextUtil.wrapText(text, 240 - (margin << 1) - iconImage.getWidth() - gap, font);
         }
      }
   }

   public final void update(GameCanvas input) {
      synchronized (this) {
         // release what the listed steps had loaded
         if (this.releaseSteps != null) {
            // Each step's stepDone flag is cleared after its data is dropped, so a later
            // scheduleSteps that lists the step makes run() load it again.
            for (int i = 0; i < this.releaseSteps.length; i++) {
               byte step = this.releaseSteps[i];
               if (this.stepDone[step]) {
                  switch (step) {
                     case 2:
                        this.briefPageLines = null;
                        this.briefLines = null;
                        break;
                     case 3:
                        // The title screen is stopped before the reference is dropped, so its own
                        // activity ends.
                        this.titleScreen.stop();
                        this.titleScreen = null;
                        break;
                     case 4:
                        interfaceImages = null;
                        iconImage = null;
                        LevelLoader.cache = null;
                        // Level data shared with LevelLoader and the interface images go together
                        // with the stage, because step 4 loads all of them.
                        this.stage.release();
                        this.stage = null;
                        break;
                     case 5:
                        stopMusic();
                        this.comicsImage = null;
                        this.comicsText = null;
                        this.comicsFrame = null;
                        break;
                     case 6:
                        this.aboutLines = null;
                        this.aboutImages = null;
                        break;
                     case 8:
                        this.optionsForm = null;
                        break;
                     case 9:
                        this.loadingImages = null;
                  }

                  this.stepDone[step] = false;
               }
            }

            this.releaseSteps = null;
         }

         // start loading the pending steps on a background thread
         if (this.needsThread) {
            boolean showLoading = false;

            // Looks for any load step flagged in threadedStepFlags, which is only step 3 or 4, to
            // decide whether a progress bar is worth showing.
            for (int i = 0; i < this.loadSteps.length; i++) {
               if (threadedStepFlags[this.loadSteps[i]]) {
                  showLoading = true;
                  break;
               }
            }

            if (showLoading) {
               try {
                  this.loadingFrames = TextUtil.loadImageSheets("/loading.fpi", null, null)[0];
               } catch (IOException e) {
               }

               // Without this, the state stays at 0 from scheduleSteps and the screen paints
               // nothing while the loader runs.
               this.state = 1;
            }

            (new Thread(this)).start();
            // Cleared after the start, so exactly one loader thread begins for each scheduleSteps
            // call that listed load steps.
            this.needsThread = false;
         }

         switch (this.state) {
            case 1:
               // The loader reports progress only at a few fixed points, so each frame also adds
               // eight times a random value to keep the bar moving. addProgress caps it at
               // progressMax.
               addProgress(TextUtil.random() << 3);
               break;
            case 2:
               // A press counts when its count is 0, which is the first frame the key is seen.
               // Either fresh input or key 2, whose label Next is drawn at the right, turns the
               // page.
               if (input.hasNewInput() && input.newInputCount() == 0 || input.keysDown[2] && input.keyCounts[2] == 0) {
                  this.firstLineIndex += this.linesPerPage;
                  if (this.firstLineIndex >= this.briefPageLines.length) {
                     this.firstLineIndex = 0;
                     // After the last page of an entry, the next entry is shown. Reaching the next
                     // level's "[brief]" marker ends this briefing.
                     this.briefIndex++;
                     if (this.briefIndex < this.briefLines.length) {
                        if (this.briefLines[this.briefIndex].compareTo("[brief]") == 0) {
                           // The stage was loaded along with the briefing by startLevel, so play
                           // starts without a new load and only the briefing is released.
                           this.scheduleSteps(new byte[]{2}, null, (byte)4);
                        } else {
                           this.briefPageLines = TextUtil.wrapText(this.briefLines[this.briefIndex], 219, font);
                        }
                     } else {
                        // Running out of lines ends the briefing by releasing the stage too and
                        // loading the about screen.
                        this.scheduleSteps(new byte[]{2, 4}, new byte[]{6}, (byte)6);
                     }
                  }
               } else if (input.keysDown[1] && input.keyCounts[1] == 0) {
                  // Key 1 skips the briefing. For the level numbered 8 it goes to the about
                  // screen, and for other levels straight into play.
                  if (this.selectedLevel == 8) {
                     this.scheduleSteps(new byte[]{2, 4}, new byte[]{6}, (byte)6);
                  } else {
                     this.scheduleSteps(new byte[]{2}, null, (byte)4);
                  }
               }
               break;
            case 3:
               this.titleScreen.update(input);
               break;
            case 4: {
               boolean updateStage = true;
               Hero hero = (Hero)instance.stage.hero;
               // A hero needing a restore forces the caught prompt (phase 3).
               if (hero.isRestoreNeeded()) {
                  menuPhase = 3;
               }

               if (menuPhase != 0) {
                  if (menuPhase == 1) {
                     // For example, finishing level 2 stores 3 as both the current and, if higher,
                     // the best level, while finishing level 7 stores 7. This repeats on each
                     // update while the phase stays 1.
                     byte reached = (byte)(instance.currentLevel < 7 ? instance.currentLevel + 1 : 7);
                     options[3] = reached;
                     if (reached > options[4]) {
                        options[4] = reached;
                     }

                     try {
                        saveOptions();
                     } catch (Exception e) {
                     }
                  }

                  if (this.stage.waitTicks != 0) {
                     this.stage.moveCamera((byte)0, false);
                  }

                  // The prompt ignores keys for its first 25 frames, except at a checkpoint. After
                  // that, key 1 acts only while the stage is not busy.
                  if (this.idleFrames < 25 && menuPhase != 4) {
                     this.idleFrames++;
                  } else if (!this.stage.busy) {
                     if (input.keysDown[1] && input.keyCounts[1] == 0) {
                        switch (menuPhase) {
                           case 1:
                              // Skipping the stage update here keeps the old level's frame from
                              // running after advanceLevel or continueLevel has scheduled new
                              // state.
                              advanceLevel();
                              updateStage = false;
                              break;
                           case 3:
                           case 4:
                              this.continueLevel();
                              updateStage = false;
                        }
                     }
                  }
               } else {
                  this.idleFrames = 0;
               }

               if (updateStage) {
                  // A fresh press of either soft key marks the stage busy, but only when it was
                  // idle and no waitTicks are pending.
                  boolean pressed = input.keysDown[1] && input.keyCounts[1] == 0 || input.keysDown[2] && input.keyCounts[2] == 0;
                  if (!this.stage.busy && pressed && this.stage.waitTicks == 0) {
                     this.stage.busy = true;
                  }

                  this.stage.update(input);
               }
               break;
            }
            case 5: {
               boolean panning = false;
               boolean finished = false;
               // Eases toward the target key frame with a step of distance / 8 + 1, which never
               // exceeds the distance, so the pan lands exactly on the target. For example, from 0
               // toward 240 the steps are 31, then 27, and so on.
               if (this.panX != this.comicsPanPoints[this.comicsKeyFrame][0]) {
                  short distance = (short)Math.abs(this.comicsPanPoints[this.comicsKeyFrame][0] - this.panX);
                  short step = this.comicsPanPoints[this.comicsKeyFrame][0] > this.panX ? (short)(distance / 8 + 1) : (short)(-(distance / 8) - 1);
                  this.panX += step;
                  panning = true;
               }

               if (this.panY != this.comicsPanPoints[this.comicsKeyFrame][1]) {
                  short distance = (short)Math.abs(this.comicsPanPoints[this.comicsKeyFrame][1] - this.panY);
                  short step = this.comicsPanPoints[this.comicsKeyFrame][1] > this.panY ? (short)(distance / 8 + 1) : (short)(-(distance / 8) - 1);
                  this.panY += step;
                  panning = true;
               }

               // Page-turning input is ignored while the image is still panning.
               if (!panning) {
                  if (input.hasNewInput() && input.newInputCount() == 0 || input.keysDown[2] && input.keyCounts[2] == 0) {
                     this.comicsFirstLine += this.comicsLinesPerPage;
                     if (this.comicsFirstLine >= this.comicsFrame.length) {
                        this.comicsFirstLine = 0;
                        this.comicsIndex++;
                        if (this.comicsIndex < this.comicsText.length) {
                           // A "[frame]" marker moves the pan to the next key frame, and the line
                           // after the marker becomes the next text.
                           if (this.comicsText[this.comicsIndex].compareTo("[frame]") == 0) {
                              this.comicsKeyFrame++;
                              this.comicsIndex++;
                              this.comicsFrame = TextUtil.wrapText(this.comicsText[this.comicsIndex], 230, font);
                           } else if (this.comicsText[this.comicsIndex].compareTo("[comics]") == 0) {
                              finished = true;
                           } else {
                              this.comicsFrame = TextUtil.wrapText(this.comicsText[this.comicsIndex], 230, font);
                           }
                        } else {
                           finished = true;
                        }
                     }
                  } else if (input.keysDown[1] && input.keyCounts[1] == 0) {
                     finished = true;
                  }

                  if (finished) {
                     // Comics 0 and 1 lead into levels 0 and 3, loading the stage with that
                     // level's name as the loading header. Comics 2 leads to the about screen.
                     switch (this.comicsNumber) {
                        case 0:
                           this.levelToLoad = 0;
                           headerText = stringTable[levelNameKey + this.levelToLoad];
                           this.scheduleSteps(new byte[]{5}, new byte[]{4}, (byte)4);
                           break;
                        case 1:
                           this.levelToLoad = 3;
                           headerText = stringTable[levelNameKey + this.levelToLoad];
                           this.scheduleSteps(new byte[]{5}, new byte[]{4}, (byte)4);
                           break;
                        case 2:
                           this.scheduleSteps(new byte[]{5}, new byte[]{6}, (byte)6);
                     }
                  }
               }
               break;
            }
            case 6:
               // The top block keeps scrolling until its bottom, aboutScrollStart plus
               // aboutScrollRange, passes 0.
               if (this.aboutScrollStart + this.aboutScrollRange > 0) {
                  this.aboutScrollStart += this.aboutScrollOffset;
               }

               // The lower block scrolls up until y 125, then stays pinned there.
               if (this.aboutScrollEnd > 125) {
                  this.aboutScrollEnd += this.aboutScrollOffset;
               } else {
                  this.aboutScrollEnd = 125;
               }

               if (input.hasNewInput() && input.newInputCount() == 0
                  || input.keysDown[1] && input.keyCounts[1] == 0
                  || input.keysDown[2] && input.keyCounts[2] == 0) {
                  headerText = stringTable[menuKey];
                  // Leaving releases the about data and the comics data, and loads the title menu
                  // with the menu header.
                  this.scheduleSteps(new byte[]{6, 5}, new byte[]{3}, (byte)3);
               } else if (input.hasUpInput() && input.upInputCount() == 0) {
                  // Up input slows the scroll toward 0 (stopped), and down input speeds it up to
                  // at most 7 pixels per frame.
                  this.aboutScrollOffset++;
                  if (this.aboutScrollOffset > 0) {
                     this.aboutScrollOffset = 0;
                  }
               } else if (input.hasDownInput() && input.downInputCount() == 0) {
                  this.aboutScrollOffset--;
                  if (this.aboutScrollOffset < -7) {
                     this.aboutScrollOffset = -7;
                  }
               }
               break;
            case 9:
               // Cycles progress from 0 to 20 and back to 0, so the sending bar loops while
               // sending is pending.
               if (++progress > 20) {
                  progress = 0;
               }
               break;
            case 10:
            case 11:
            case 12:
            case 13:
               if (canvas.keysDown[1] && canvas.keyCounts[1] == 0) {
                  // Returns to the title screen without a load step, so it relies on step 3 data
                  // still being loaded. All four message steps are released together, whichever
                  // one was shown.
                  this.scheduleSteps(new byte[]{10, 11, 12, 13}, null, (byte)3);
                  playTrack((byte)0, (byte)-1);
                  // Returning stops the soft key labels below from being set for a screen that is
                  // being left.
                  return;
               }

               this.leftSoftText = stringTable[backKey];
               this.rightSoftText = "";
               break;
            case 14:
               // On this screen key 2 goes back and reloads the title menu.
               if (canvas.keysDown[2] && canvas.keyCounts[2] == 0) {
                  headerText = stringTable[menuKey];
                  this.scheduleSteps(new byte[]{14}, new byte[]{3}, (byte)3);
                  playTrack((byte)0, (byte)-1);
                  return;
               }

               // Other fresh input is consumed by calling newInputCount, so it does not carry over
               // to the next screen.
               if ((!canvas.keysDown[1] || canvas.keyCounts[1] != 0) && canvas.hasNewInput()) {
                  canvas.newInputCount();
               }

               this.rightSoftText = stringTable[backKey];
               break;
            case 15:
               if (canvas.keysDown[1] && canvas.keyCounts[1] == 0) {
                  this.scheduleSteps(new byte[]{15}, null, (byte)3);
                  return;
               }

               this.leftSoftText = stringTable[backKey];
               this.rightSoftText = "";
         }
      }
   }

   public final void paint(Graphics g) {
      synchronized (this) {
         // Restores the clip that state 16 narrowed once the device is upright again. This happens
         // before any other drawing.
         if (this.clipSaved && this.state != 16) {
            g.setClip(this.savedClipX, this.savedClipY, this.savedClipWidth, this.savedClipHeight);
            this.clipSaved = false;
         }

         switch (this.state) {
            case 1:
               g.setColor(0);
               g.fillRect(0, 0, 240, 320);
               if (headerText != null) {
                  font.drawString(g, 240 - font.stringWidth(headerText) >> 1, 10, headerText);
                  g.drawImage(globalImages[1], 0, 32, 0);
               }

               font.images = grayFontImages;
               font.drawString(g, 240 - font.stringWidth("loading") >> 1, 152, "loading");
               font.images = whiteFontImages;
               g.drawImage(this.loadingFrames[0], 43, 165, 0);
               // The clip width gives the filled fraction of the bar. For example, a 150-pixel bar
               // at progress 5000 of 10000 shows 75 pixels.
               g.setClip(46, 168, this.loadingFrames[1].getWidth() * progress / progressMax, this.loadingFrames[1].getHeight());
               g.drawImage(this.loadingFrames[1], 46, 168, 0);
               g.setClip(0, 0, 240, 320);
               break;
            case 2: {
               g.setColor(0);
               g.fillRect(0, 0, 240, 320);
               font.drawString(g, 240 - font.stringWidth(stringTable[briefTitleKey]) >> 1, 10, stringTable[briefTitleKey]);
               font.drawString(g, 5, 315 - font.lineHeight, stringTable[skipKey]);
               font.drawString(g, 235 - font.stringWidth(stringTable[nextKey]), 315 - font.lineHeight, stringTable[nextKey]);
               g.drawImage(globalImages[1], 0, 32, 0);
               g.drawImage(globalImages[0], 0, 285, 0);
               int row = 0;

               // Draws at most linesPerPage lines and stops early at the end of the entry. Step 2
               // sets linesPerPage to 253 / lineHeight - 1, so a 16-pixel font shows 14 lines.
               for (int line = this.firstLineIndex;
                  line < this.firstLineIndex + this.linesPerPage && line != this.briefPageLines.length;
                  line++
               ) {
                  font.drawString(g, 13, 50 + font.lineHeight * row++, this.briefPageLines[line]);
               }
               break;
            }
            case 3:
               this.titleScreen.paint(g);
               break;
            case 4: {
               this.stage.paint(g);
               boolean showPrompt = true;
               String message = "";
               // Each phase sets both soft key labels here during paint. Phase 0 shows no prompt.
               switch (menuPhase) {
                  case 0:
                     showPrompt = false;
                     break;
                  case 1:
                     message = stringTable[levelCompleteKey];
                     this.leftSoftText = stringTable[nextKey];
                     this.rightSoftText = stringTable[menuKey];
                     break;
                  case 3:
                     message = stringTable[caughtKey];
                     this.leftSoftText = stringTable[0];
                     this.rightSoftText = stringTable[menuKey];
                     break;
                  case 4:
                     message = stringTable[checkpointKey];
                     this.leftSoftText = stringTable[0];
                     this.rightSoftText = stringTable[menuKey];
               }

               // Uses the same 25-frame delay and busy check as update, so the prompt appears only
               // when its keys can act.
               if (showPrompt && (this.idleFrames >= 25 || menuPhase == 4) && !this.stage.busy) {
                  short viewX = instance.stage.cameraX;
                  // Drawing happens in stage coordinates, so the prompt is placed relative to the
                  // camera. The 30-pixel box starts 145 pixels below the top of the view.
                  short viewY = (short)(instance.stage.cameraY - instance.stage.scrollOffset);
                  short boxY = (short)(viewY + 145);
                  font.drawString(g, viewX + 5, viewY + 320 - font.lineHeight - 3, this.leftSoftText);
                  font.drawString(g, viewX + 240 - font.stringWidth(this.rightSoftText) - 5, viewY + 320 - font.lineHeight - 3, this.rightSoftText);
                  g.setColor(0);
                  g.fillRect(viewX, boxY, 240, 30);
                  font.drawString(g, viewX + (240 - font.stringWidth(message) >> 1), boxY + (30 - font.lineHeight >> 1), message);
                  g.drawImage(globalImages[1], viewX, boxY, 0);
                  g.drawImage(globalImages[0], viewX, boxY + 30 - globalImages[0].getHeight(), 0);
               }
               break;
            }
            case 5: {
               g.setColor(0);
               // The image is shifted by the pan offset into the band from y 80 to 240. The black
               // bands above and below are drawn after it and cover any overflow.
               g.drawImage(this.comicsImage, -this.panX, -this.panY + 80, 0);
               g.fillRect(0, 0, 240, 80);
               g.fillRect(0, 240, 240, 80);
               g.drawImage(globalImages[1], 0, 80 - globalImages[1].getHeight(), 0);
               g.drawImage(globalImages[0], 0, 240, 0);
               int row = 0;

               // Comics pages hold 75 / lineHeight lines, for example 4 lines with a 16-pixel
               // font.
               for (int line = this.comicsFirstLine;
                  line < this.comicsFirstLine + this.comicsLinesPerPage && line != this.comicsFrame.length;
                  line++
               ) {
                  font.drawString(g, 5, 5 + font.lineHeight * row++, this.comicsFrame[line]);
               }

               font.drawString(g, 5, 320 - font.lineHeight - 5, stringTable[skipKey]);
               font.drawString(g, 240 - font.stringWidth(stringTable[nextKey]) - 5, 320 - font.lineHeight - 5, stringTable[nextKey]);
               break;
            }
            case 6: {
               g.setColor(0);
               g.fillRect(0, 0, 240, 320);
               font.drawString(g, 240 - font.stringWidth(stringTable[aboutTitleKey]) >> 1, 10, stringTable[aboutTitleKey]);
               // All about content is clipped to the band from y 34 to 284, and each element is
               // drawn only when part of it falls inside that band.
               g.setClip(0, 34, 240, 250);
               short headerHeight = (short)this.aboutImages[0].getHeight();
               short footerHeight = (short)this.aboutImages[1].getHeight();
               int y;
               if ((y = this.aboutScrollStart) > 34 - this.aboutImages[0].getHeight() && y < 284) {
                  g.drawImage(this.aboutImages[0], 120, y, Graphics.TOP | Graphics.HCENTER);
               }

               int line;
               // The top block, which is the lines before the stay-here marker, follows
               // aboutScrollStart below the header image.
               for (line = 0; line < this.stayHereLine; line++) {
                  if ((y = this.aboutScrollStart + headerHeight + (font.lineHeight + 1) * line) > 34 - font.lineHeight && y < 284) {
                     font.drawString(g, 240 - font.stringWidth(this.aboutLines[line]) >> 1, y, this.aboutLines[line]);
                  }
               }

               // The middle block follows aboutScrollEnd, and so stops when that value pins at
               // 125.
               for (; line < this.creditsLine; line++) {
                  if ((y = this.aboutScrollEnd + (font.lineHeight + 1) * (line - this.stayHereLine)) > 34 - font.lineHeight && y < 284) {
                     font.drawString(g, 240 - font.stringWidth(this.aboutLines[line]) >> 1, y, this.aboutLines[line]);
                  }
               }

               // y still holds the position computed for the last middle-block line, and the
               // footer image is placed from there.
               if (y > 34 - this.aboutImages[1].getHeight() && y < 284) {
                  g.drawImage(this.aboutImages[1], 120, y, Graphics.TOP | Graphics.HCENTER);
               }

               for (; line < this.aboutLines.length; line++) {
                  int lineY;
                  // Lines after the credits block sit one footer-image height lower, still
                  // measured from aboutScrollEnd.
                  if ((lineY = this.aboutScrollEnd + footerHeight + (font.lineHeight + 1) * (line - this.stayHereLine)) > 34 - font.lineHeight && lineY < 284) {
                     font.drawString(g, 240 - font.stringWidth(this.aboutLines[line]) >> 1, lineY, this.aboutLines[line]);
                  }
               }

               g.setClip(0, 0, 240, 320);
               g.drawImage(globalImages[1], 0, 32, 0);
               g.drawImage(globalImages[0], 0, 285, 0);
               break;
            }
            case 9: {
               g.setColor(0);
               g.fillRect(0, 0, 240, 320);
               font.images = grayFontImages;
               // Stacks the lines so the last one ends just above the bar at y 165.
               int y = 165 - this.menuItems.length * (font.lineHeight + 1);

               for (int i = 0; i < this.menuItems.length; i++) {
                  font.drawString(g, 240 - font.stringWidth(this.menuItems[i]) >> 1, y, this.menuItems[i]);
                  y += font.lineHeight + 1;
               }

               font.images = whiteFontImages;
               g.drawImage(this.loadingImages[0], 43, 165, 0);
               g.setClip(46, 168, this.loadingImages[1].getWidth() * progress / 20, this.loadingImages[1].getHeight());
               g.drawImage(this.loadingImages[1], 46, 168, 0);
               g.setClip(0, 0, 240, 320);
               break;
            }
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15: {
               g.setColor(0);
               g.fillRect(0, 0, 240, 320);
               font.images = whiteFontImages;
               // Centres the block vertically. For example, three 16-pixel lines with one-pixel
               // gaps are 50 pixels tall, so y starts at (320 - 50) / 2 = 135.
               int y = 320 - (this.menuItems.length * font.lineHeight + (this.menuItems.length - 1)) >> 1;

               for (int i = 0; i < this.menuItems.length; i++) {
                  font.drawString(g, 240 - font.stringWidth(this.menuItems[i]) >> 1, y, this.menuItems[i]);
                  y += font.lineHeight + 1;
               }

               g.drawImage(globalImages[1], 0, 32, 0);
               g.drawImage(globalImages[0], 0, 285, 0);
               font.drawString(g, 5, 315 - font.lineHeight, this.leftSoftText);
               font.drawString(g, 235 - font.stringWidth(this.rightSoftText), 315 - font.lineHeight, this.rightSoftText);
               break;
            }
            case 16: {
               g.setColor(0);
               // During play the notice is drawn at the camera position, because the graphics are
               // then in stage coordinates.
               short x = this.pendingState == 4 ? instance.stage.cameraX : (short)0;
               int y = this.pendingState == 4 ? instance.stage.cameraY - instance.stage.scrollOffset : 0;
               // The clip is saved only on the first notice frame, so later frames do not
               // overwrite the saved value with the narrowed one.
               if (!this.clipSaved) {
                  this.savedClipX = (short)g.getClipX();
                  this.savedClipY = (short)g.getClipY();
                  this.savedClipWidth = (short)g.getClipWidth();
                  this.savedClipHeight = (short)g.getClipHeight();
                  this.clipSaved = true;
                  g.setClip(x, y, 320, 240);
               }

               g.fillRect(x, y, 320, 240);
               font.drawString(
                  g,
                  x + (canvas.getWidth() - font.stringWidth(stringTable[uprightKey]) >> 1),
                  y + (canvas.getHeight() - font.lineHeight >> 1),
                  stringTable[uprightKey]
               );
            }
         }
      }
   }

   /**
    * Only the title menu is told about resume and pause, and only while it is the active state.
    */
   public final void onResume() {
      if (this.state == 3) {
         this.titleScreen.activate();
      }
   }

   public final void onPause() {
      if (this.state == 3) {
         this.titleScreen.pause();
      }
   }

   /**
    * Loads the title menu as step 3, shown through the loading bar, and installs this screen on
    * the canvas as the current display.
    */
   public final void showMenu() {
      this.scheduleSteps(null, new byte[]{3}, (byte)3);
      Display.getDisplay(Brat2.instance).setCurrent(canvas);
      canvas.setScreen(this);
   }

   /**
    * Levels with a briefing release the title menu and any old stage, then load the briefing and
    * the new stage together, with the level name as the loading header. Comic levels load only the
    * comics, and the stage is loaded once the comics finish. The level must be 0..8 to index
    * comicsNumbers.
    */
   final void startLevel(byte level) {
      this.levelToLoad = level;
      this.selectedLevel = level;
      this.comicsNumber = comicsNumbers[level];
      if (this.comicsNumber == -1) {
         headerText = stringTable[levelNameKey + level];
         this.scheduleSteps(new byte[]{3, 4}, new byte[]{2, 4}, (byte)2);
      } else {
         this.scheduleSteps(new byte[]{3, 4}, new byte[]{5}, (byte)5);
      }

      menuPhase = 0;
   }

   /**
    * Releases happen on the next update. With load steps, the screen goes blank (state 0) and a
    * loader thread is requested. Without them, the target state takes effect at once. A target of
    * 4 also runs an update immediately.
    */
   public final void scheduleSteps(byte[] release, byte[] steps, byte target) {
      this.releaseSteps = release;
      if (steps != null) {
         this.changeState((byte)0);
         this.needsThread = true;
         this.loadSteps = steps;
         this.transition = target;
         progress = 0;

         // progressMax is set by the first step that is 3 (30) or 4 (10000). If neither is listed,
         // the previous maximum stays in place.
         for (int i = 0; i < steps.length; i++) {
            byte step;
            if ((step = steps[i]) == 3) {
               progressMax = 30;
               break;
            }

            if (step == 4) {
               progressMax = 10000;
               break;
            }
         }
      } else {
         this.changeState(target);
      }

      // Clears the key arrays under the canvas key lock, so a key still held from the previous
      // screen cannot act in play. The nested lock on this is re-entrant when the call comes from
      // within update.
      if (target == 4) {
         synchronized (this) {
            synchronized (canvas.keyLock) {
               canvas.keysDown = new boolean[20];
               canvas.keyCounts = new short[20];
            }

            // This call starts the loader thread at once when one is needed, or runs the first
            // play update. progress is then reset, which drops the random progress that state 1
            // added in the same call.
            this.update(canvas);
            progress = 0;
         }
      }
   }

   /**
    * While the orientation notice is up, the new state is stored for later and the notice stays.
    * The options form branch below runs in either case.
    */
   private void changeState(byte newState) {
      if (this.state == 16) {
         this.pendingState = newState;
      } else {
         this.state = newState;
      }

      // Entering state 8 detaches the canvas and shows the options form built by step 8. When the
      // transition comes from run(), the wait for the form to appear happens on the loader thread.
      if (newState == 8) {
         canvas.setScreen(null);
         OptionsForm form = this.optionsForm;

         try {
            RecordStore store;
            // Pre-fills the form's text field with the first UTF string of the first record, if
            // any exists. Failures leave the field as it was.
            if ((store = RecordStore.openRecordStore("", true)).getNumRecords() > 0) {
               RecordEnumeration records = store.enumerateRecords(null, null, true);
               DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
               form.textField.setString(in.readUTF());
            }

            store.closeRecordStore();
         } catch (Exception e) {
         }

         Display.getDisplay(Brat2.instance).setCurrent(form);

         while (!form.isShown()) {
            Thread.yield();
         }

         // Appending and then deleting the last item leaves the form with the same items it had
         // before.
         form.append("Shit");
         form.delete(form.size() - 1);
      }
   }

   public final void run() {
      // Steps already marked done are skipped. A step is marked done even when its loading hits an
      // IOException, so a failed step is not retried until it is released.
      for (int i = 0; i < this.loadSteps.length; i++) {
         byte step = this.loadSteps[i];
         if (!this.stepDone[step]) {
            switch (step) {
               case 2:
                  try {
                     this.briefLines = TextUtil.readLines(
                        "/" + Brat2.languageFolders[options[5]] + "/brief.txt", 0
                     );
                     // findLines gives the indices of the "[brief]" markers. The chosen level's
                     // briefing starts on the line after its marker.
                     this.briefIndex = TextUtil.findLines(this.briefLines, "[brief]")[this.selectedLevel] + 1;
                     this.briefPageLines = TextUtil.wrapText(this.briefLines[this.briefIndex], 219, font);
                     this.linesPerPage = (byte)(253 / font.lineHeight - 1);
                     this.firstLineIndex = 0;
                  } catch (IOException e) {
                  }
                  break;
               case 3:
                  this.titleScreen = new MenuScreen(whiteFontImages, grayFontImages);
                  this.titleScreen.start();
                  playTrack((byte)0, (byte)-1);
                  break;
               case 4:
                  this.stage = new Stage(this);
                  // The stage mode comes from the graphics option, which is also what isAllowedAt
                  // filters entities by.
                  this.stage.setMode(options[2]);

                  try {
                     byte level = this.levelToLoad;
                     // The level being loaded is saved as the current level before the map loads.
                     options[3] = level;

                     try {
                        saveOptions();
                     } catch (Exception e) {
                     }

                     addProgress(900);
                     // Level files are numbered from 1, so level 0 loads "/levels/1", with the
                     // tile set named for that level.
                     String levelPath = "/levels/" + (level + 1);
                     String tilesPath = "/tiles/" + tileSetNames[level];
                     this.stage.loadMap(levelPath, "", new String[]{""}, tilesPath, "/gamedec.fpi");
                     // Loads the interface images and takes entry 8 as the default dialog icon.
                     iconImage = (interfaceImages = TextUtil.loadImageSheets("/interface.fpi", null, null)[0])[8];
                     this.stage.pauseMenu = new PauseMenu(whiteFontImages, grayFontImages);
                     this.stage.statusBar = new StatusBar(font);
                     LevelLoader.load(level);
                     // Set last, so it changes only when every call above succeeded.
                     this.currentLevel = level;
                  } catch (IOException e) {
                  }
                  break;
               case 5:
                  playTrack((byte)1, (byte)-1);
                  this.comicsKeyFrame = 0;
                  this.panX = this.comicsPanPoints[this.comicsKeyFrame][0];
                  this.panY = this.comicsPanPoints[this.comicsKeyFrame][1];

                  try {
                     this.comicsImage = Image.createImage("/comics/comics" + this.comicsNumber + ".png");
                     this.comicsText = TextUtil.readLines(
                        "/comics/" + Brat2.languageFolders[options[5]] + "/comics.txt", 0
                     );
                     // Skips the "[comics]" marker and the line after it to reach this comic's
                     // first text entry.
                     this.comicsIndex = TextUtil.findLines(this.comicsText, "[comics]")[this.comicsNumber] + 2;
                     this.comicsFrame = TextUtil.wrapText(this.comicsText[this.comicsIndex], 230, font);
                     this.comicsLinesPerPage = (byte)(75 / font.lineHeight);
                     this.comicsFirstLine = 0;
                  } catch (IOException e) {
                  }
                  break;
               case 6:
                  playTrack((byte)0, (byte)-1);

                  try {
                     this.aboutScrollOffset = -1;
                     this.aboutLines = TextUtil.readLines(
                        "/" + Brat2.languageFolders[options[5]] + "/about.txt", 0
                     );
                     Vector wrapped = new Vector();

                     // Empty lines are kept as blank spacers. Every other line is wrapped to the
                     // full 240-pixel width.
                     for (int n = 0; n < this.aboutLines.length; n++) {
                        if (this.aboutLines[n].length() == 0) {
                           wrapped.addElement(this.aboutLines[n]);
                        } else {
                           String[] parts = TextUtil.wrapText(this.aboutLines[n], 240, font);

                           for (int p = 0; p < parts.length; p++) {
                              wrapped.addElement(parts[p]);
                           }
                        }
                     }

                     String[] lines = new String[wrapped.size()];

                     for (int n = 0; n < lines.length; n++) {
                        lines[n] = (String)wrapped.elementAt(n);
                     }

                     int[] creditsMarks = TextUtil.findLines(lines, "[flysoft]");
                     // The credits marker is optional, but the stay-here marker must exist,
                     // because index 0 of its result is read without a check.
                     this.creditsLine = creditsMarks.length > 0 ? (short)creditsMarks[0] : (short)-1;
                     this.stayHereLine = (short)TextUtil.findLines(lines, "[stay_here]")[0];
                     // The array is sized for the lines minus the markers dropped below. For
                     // example, 40 wrapped lines with both markers give 38 entries.
                     this.aboutLines = new String[this.creditsLine != -1 ? lines.length - 2 : lines.length - 1];
                     int count = 0;

                     // drop the marker lines
                     for (int n = 0; n < lines.length; n++) {
                        if (lines[n].compareTo("[flysoft]") != 0 && lines[n].compareTo("[stay_here]") != 0) {
                           this.aboutLines[count++] = lines[n];
                        }
                     }

                     this.aboutImages = TextUtil.loadImageSheets("/titres.fpi", null, null)[0];
                  } catch (IOException e) {
                  }

                  // The text starts at y 106. scrollRange is the height of the header image plus
                  // stayHereLine lines at lineHeight + 1 each. For example, 10 lines of a 16-pixel
                  // font under a 60-pixel header give 230, so the lower block starts at 336, below
                  // the screen.
                  this.aboutScrollStart = 106;
                  this.aboutScrollRange = (short)(this.stayHereLine * (font.lineHeight + 1) + this.aboutImages[0].getHeight());
                  this.aboutScrollEnd = (short)(this.aboutScrollStart + this.aboutScrollRange);
                  break;
               case 8:
                  this.optionsForm = new OptionsForm(stringTable[optionsTitleKey]);
                  break;
               case 9:
                  this.menuItems = TextUtil.wrapText(stringTable[sendingKey], 180, font);
                  // Resets progress so the looping bar of state 9 starts empty.
                  progress = 0;

                  try {
                     this.loadingImages = TextUtil.loadImageSheets("/loading.fpi", null, null)[0];
                  } catch (IOException e) {
                  }
                  break;
               case 10:
                  // Steps 10 to 14 only wrap a message to 180 pixels for the centred message
                  // screens.
                  this.menuItems = TextUtil.wrapText(stringTable[messageSentKey], 180, font);
                  break;
               case 11:
                  this.menuItems = TextUtil.wrapText(stringTable[messageNotSentKey], 180, font);
                  break;
               case 12:
                  this.menuItems = TextUtil.wrapText(stringTable[stringKey50], 180, font);
                  break;
               case 13:
                  this.menuItems = TextUtil.wrapText(
                     new StringBuffer()
                        .append(stringTable[stringKey51])
                        .append(" ")
                        .append((String)null)
                        .append(" ")
                        .append(stringTable[stringKey52])
                        .append(" ")
                        .append((String)null)
                        .append(" ")
                        .append((String)null)
                        .toString(),
                     180,
                     font
                  );
                  break;
               case 14:
                  this.menuItems = TextUtil.wrapText(stringTable[stringKey47], 180, font);
            }

            this.stepDone[step] = true;
         }
      }

      // Switches to the target state before loadingFrames is dropped, under the lock so paint
      // cannot draw state 1 with the frames missing.
      this.changeState(this.transition);
      synchronized (this) {
         this.loadingFrames = null;
      }
   }

   /**
    * Resets the phase to normal play, enters the current level's map at the given entry point, and
    * resets the status bar.
    */
   private void loadLevel(byte entry) throws IOException {
      menuPhase = 0;
      this.stage.enter("/levels/" + (this.currentLevel + 1), entry);
      ((StatusBar)instance.stage.statusBar).setStatus(false);
   }

   /**
    * At a checkpoint, or when the hero needs a restore, re-enters the level at the saved entry and
    * copies the saved hero fields back. Saved params[0] is the animation, params[1..5] go to hero
    * params[0..4], and params[6] is the spawn flags. In every case the camera is refreshed and the
    * stage unblocked.
    */
   public final void continueLevel() {
      Hero hero = (Hero)instance.stage.hero;
      if (menuPhase == 4 || hero.isRestoreNeeded()) {
         Item saved = hero.savedState;

         try {
            instance.loadLevel(saved.levelId);
         } catch (IOException e) {
         }

         hero.clearState();
         hero.flipped = saved.flipped;
         hero.setMaxHealth(hero.maxHealth);
         hero.setAnimIndex(saved.params[0]);
         System.arraycopy(saved.params, 1, hero.params, 0, 5);
         Hero.spawnFlags = saved.params[6];
         hero.counts = saved.copyItems();
         // Shifts by the difference of the two offsets, so the hero's offset point ends up at the
         // saved one.
         hero.posX = (short)(saved.posX + saved.offsetX - hero.offsetX);
         hero.applyState(54, Short.MIN_VALUE, hero.collidable);
         // The hero is added again only if the stage lost it, which keeps it from appearing twice.
         if (!instance.stage.containsActor(hero)) {
            instance.stage.addActor(hero);
         }

         instance.stage.focus = hero;
         instance.stage.centerOn(hero);
         LevelLoader.load(this.currentLevel);
      }

      instance.stage.moveCamera((byte)0, false);
      instance.stage.busy = false;
   }

   /**
    * Re-enters the current level at entry 0. The spawn flags are cleared only if that load
    * succeeded.
    */
   public final void restartLevel() {
      try {
         instance.loadLevel((byte)0);
         Hero.spawnFlags = 0;
      } catch (IOException e) {
      }

      LevelLoader.load(this.currentLevel);
      instance.stage.moveCamera((byte)0, false);
      instance.stage.busy = false;
   }

   /**
    * Moves on to the next level number. After level 7 this is 8, whose comics lead to the about
    * screen.
    */
   public static void advanceLevel() {
      instance.startLevel((byte)(instance.currentLevel + 1));
      Hero.spawnFlags = 0;
   }

   /**
    * Keeps the types that pass the graphics-mode filter, preserving their order. With threshold
    * and rank both 0, the rank test always passes, so only the graphics mode can remove a type.
    */
   public final short[] filterAllowed(short[] types) {
      short[] kept = new short[types.length];
      int count = 0;

      for (int i = 0; i < types.length; i++) {
         if (isAllowedAt(types[i], (byte)0, (byte)0)) {
            kept[count++] = types[i];
         }
      }

      short[] result = new short[count];
      System.arraycopy(kept, 0, result, 0, count);
      return result;
   }

   /**
    * Reads one entity record: a nine-byte header (type, x, y as shorts, then style, link id and
    * rank as bytes), followed by fields specific to the type. Those fields are read whether or not
    * the entity is allowed, which keeps the stream aligned for the next record.
    */
   public final void readEntities(DataInputStream in, byte threshold) throws IOException {
      short type = in.readShort();
      Sprite entity = null;
      short x = in.readShort();
      short y = in.readShort();
      byte style = in.readByte();
      byte linkId = in.readByte();
      byte rank = in.readByte();
      boolean allowed = isAllowedAt(type, threshold, rank);
      // These eight types read nothing beyond the header and create no actor.
      if (type != 600 && type != 8 && type != 601 && type != 5 && type != 7 && type != 9 && type != 602 && type != 603) {
         if (type == 0) {
            in.readByte();
            // The hero is built even when it is not allowed, because its trailing fields are read
            // inside the constructor arguments. Java evaluates arguments left to right, so the
            // boolean, one byte and four bytes are read in record order.
            Sprite hero = new Hero(
               type,
               x,
               y,
               style,
               in.readBoolean(),
               in.readByte(),
               new byte[]{in.readByte(), in.readByte(), in.readByte(), in.readByte(), 0},
               (byte)0,
               true,
               (short)0,
               linkId,
               rank
            );
            if (allowed) {
               entity = hero;
            }
         } else if (isBetween10And13(type)) {
            boolean facing = in.readBoolean();
            byte variant = in.readByte();
            byte startState = in.readByte();
            boolean active = in.readBoolean();
            short range = in.readShort();
            if (allowed) {
               entity = new Hero(type, x, y, style, facing, variant, null, startState, active, range, linkId, rank);
            }
         } else if (type == 14) {
            boolean facing = in.readBoolean();
            if (allowed) {
               entity = new Hero(type, x, y, style, facing, (byte)0, null, (byte)0, true, (short)0, linkId, rank);
            }
         } else if (type == 2) {
            // Type 2 reads nothing more. It is placed at position 0, 0 and is invisible.
            if (allowed) {
               (entity = new Item(type, (short)0, (short)0, (byte)0, (byte)0, (byte)0, (byte)0)).visible = false;
               entity.setup((byte)0);
            }
         } else if (type == 1) {
            byte param0 = in.readByte();
            if (allowed) {
               Item item;
               (item = new Item(type, x, y, style, linkId, rank, (byte)1)).visible = false;
               item.solid = true;
               item.params[0] = param0;
               item.setup((byte)0);
               entity = item;
            }
         } else if (type == 30) {
            if (allowed) {
               (entity = new Item(type, x, y, style, linkId, rank, (byte)7)).visible = false;
               entity.solid = true;
               entity.setup((byte)0);
            }
         } else if (type == 350) {
            byte startState = in.readByte();
            byte param2 = in.readByte();
            byte param3 = in.readByte();
            boolean flipped = in.readBoolean();
            byte param0 = in.readByte();
            boolean flag5 = in.readBoolean();
            byte param1 = in.readByte();
            if (allowed) {
               Item item;
               (item = new Item(type, x, y, style, linkId, rank, (byte)8)).bounded = true;
               item.params[0] = param0;
               item.params[1] = param1;
               item.params[2] = param2;
               item.params[3] = param3;
               item.setFlag(5, flag5);
               item.flipped = flipped;
               item.setup(startState);
               // The limit is set after setup, from the same facing and start state.
               item.setLimit(flipped, startState);
               entity = item;
            }
         } else if (isBetween340And350(type)) {
            byte param0 = in.readByte();
            if (allowed) {
               Item item;
               (item = new Item(type, x, y, style, linkId, rank, (byte)1)).bounded = true;
               item.params[0] = param0;
               item.setup((byte)0);
               entity = item;
            }
         } else if (type == 352) {
            if (allowed) {
               (entity = new Item(type, x, y, style, linkId, rank, (byte)0)).bounded = true;
               entity.solid = true;
               entity.setup((byte)0);
            }
         } else if (type == 300) {
            byte startState = in.readByte();
            byte flag2 = in.readByte();
            byte param3 = in.readByte();
            if (allowed) {
               Item item;
               (item = new Item(type, x, y, style, linkId, rank, (byte)4)).setup(startState);
               item.params[1] = -1;
               item.setFlag(2, flag2 != 0);
               item.params[3] = param3;
               entity = item;
            }
         } else if (isBetween100And149(type)) {
            byte startState = in.readByte();
            boolean reversed = in.readBoolean();
            if (allowed) {
               (entity = new Item(type, x, y, style, linkId, rank, (byte)0)).solid = true;
               entity.bounded = true;
               entity.animated = false;
               entity.reversed = reversed;
               entity.setup(startState);
            }
         } else if (isBetween500And509(type)) {
            if (allowed) {
               (entity = new Item(type, x, y, style, linkId, rank, (byte)0)).solid = true;
               entity.setup((byte)0);
            }
         } else if (isBetween93And99(type)) {
            boolean visible = in.readBoolean();
            if (allowed) {
               (entity = new Item(type, x, y, style, linkId, rank, (byte)0)).setup((byte)0);
               entity.animated = true;
               entity.visible = visible;
               if (visible) {
                  entity.solid = true;
               }
            }
         } else if (isBetween200And299(type)) {
            boolean forward = in.readBoolean();
            boolean flag1 = in.readBoolean();
            if (allowed) {
               Item item;
               (item = new Item(type, x, y, style, linkId, rank, (byte)2)).solid = true;
               item.bounded = true;
               item.flags[1] = true;
               // Types 250 to 299 also become blocking, pushable, climbable and collidable on top
               // of the settings shared by 200 to 299.
               if (isBetween250And299(type)) {
                  item.blocking = true;
                  item.pushable = true;
                  item.climbable = true;
                  item.collidable = true;
               }

               item.reversed = !forward;
               item.setFlag(1, flag1);
               item.setup((byte)0);
               item.setRange(24, Short.MIN_VALUE, (byte)0);
               entity = item;
            }
         } else if (type == 422) {
            byte param0 = in.readByte();
            in.readByte();
            byte firstLink = in.readByte();
            byte secondLink = in.readByte();
            byte thirdLink = in.readByte();
            if (allowed) {
               byte activeLinks = 0;
               if (instance.stage.findItem(firstLink).state == 1) {
                  activeLinks = 1;
               }

               if (instance.stage.findItem(secondLink).state == 1) {
                  activeLinks++;
               }

               if (instance.stage.findItem(thirdLink).state == 1) {
                  activeLinks++;
               }

               Item item;
               (item = new Item(type, x, y, style, linkId, rank, (byte)1)).bounded = true;
               item.animated = true;
               item.params[0] = param0;
               item.setup(activeLinks);
               entity = item;
            }
         } else if (isBetween420And429(type)) {
            in.readByte();
            byte param0 = in.readByte();
            byte param1 = in.readByte();
            if (allowed) {
               Item item;
               (item = new Item(type, x, y, style, linkId, rank, (byte)2)).bounded = true;
               item.animated = true;
               item.params[0] = param0;
               item.params[1] = param1;
               item.setup((byte)0);
               entity = item;
            }
         } else if (type == 552) {
            byte param0 = in.readByte();
            byte param1 = in.readByte();
            byte startState = in.readByte();
            byte targetId = in.readByte();
            if (allowed) {
               Item item;
               (item = new Item(type, x, y, style, linkId, rank, (byte)5)).bounded = true;
               item.animated = true;
               item.params[0] = param0;
               item.params[1] = param1;
               item.params[2] = targetId;
               Item target;
               // The target item must already be on the stage. Its flag at sequence + 3 is set
               // from this switch's start state, and the sequence is kept in params[3].
               byte sequence = (target = (Item)instance.stage.findItem(targetId)).getSequence();
               target.setFlag(sequence + 3, startState == 1);
               item.params[3] = sequence;
               item.setup(startState);
               entity = item;
            }
         } else if (type == 551) {
            byte param0 = in.readByte();
            byte param1 = in.readByte();
            if (allowed) {
               Item item;
               (item = new Item(type, x, y, style, linkId, rank, (byte)8)).bounded = true;
               item.animated = true;
               item.params[0] = param0;
               item.params[1] = param1;
               item.setup((byte)0);
               entity = item;
            }
         } else if (isBetween411And419(type)) {
            byte param0 = in.readByte();
            byte param1 = in.readByte();
            byte param2 = in.readByte();
            byte param3 = in.readByte();
            byte param4 = in.readByte();
            byte param5 = in.readByte();
            if (allowed) {
               Item item;
               (item = new Item(type, x, y, style, linkId, rank, (byte)6)).bounded = true;
               item.animated = true;
               item.setup((byte)0);
               item.params[0] = param0;
               item.params[1] = param1;
               item.params[2] = param2;
               item.params[3] = param3;
               item.params[4] = param4;
               item.params[5] = param5;
               entity = item;
            }
         } else if (isFreeBetween400And449(type)) {
            byte param0 = in.readByte();
            byte param1 = in.readByte();
            if (allowed) {
               Item item;
               (item = new Item(type, x, y, style, linkId, rank, (byte)2)).bounded = true;
               item.animated = true;
               item.params[0] = param0;
               item.params[1] = param1;
               item.setup((byte)0);
               entity = item;
            }
         } else if (isBetween55And59(type)) {
            byte startAtFirst = in.readByte();
            short firstY = in.readShort();
            short secondY = in.readShort();
            byte[] extra = new byte[]{in.readByte(), in.readByte(), in.readByte(), in.readByte(), in.readByte(), in.readByte()};
            if (allowed) {
               // A first-value flag of 1 starts at firstY, and any other value starts at secondY.
               // Both positions are kept as shorts at params 0 and 2, the flag goes in params[4],
               // and the six extra bytes go in params 5 to 10.
               short startY = startAtFirst == 1 ? firstY : secondY;
               Item item;
               (item = new Item(type, x, startY, style, linkId, rank, (byte)14)).bounded = true;
               item.params[4] = startAtFirst;
               item.setShortAt(0, firstY);
               item.setShortAt(2, secondY);
               System.arraycopy(extra, 0, item.params, 5, extra.length);
               item.setup((byte)0);
               entity = item;
            }
         } else if (isBetween50And54(type)) {
            if (allowed) {
               (entity = new Item(type, x, y, style, linkId, rank, (byte)0)).bounded = true;
               entity.setup((byte)0);
            }
         } else if (type == 75) {
            if (allowed) {
               (entity = new Item(type, x, y, style, linkId, rank, (byte)0)).blocking = false;
               entity.pushable = false;
               entity.solid = true;
               entity.setup((byte)0);
            }
         } else {
            // Types 40 to 49 and 60 to 89 become enemies. The remaining ranges are tested only
            // outside them.
            if (!isInRange(type, (short)40, (short)49) && !isInRange(type, (short)60, (short)89)) {
               if (isBetween150And199(type)) {
                  byte param0 = in.readByte();
                  byte param1 = in.readByte();
                  if (allowed) {
                     Item item;
                     (item = new Item(type, x, y, style, linkId, rank, (byte)3)).setup((byte)0);
                     item.params[0] = param0;
                     item.params[1] = param1;
                     item.params[2] = 0;
                     entity = item;
                  }
               } else if (isBetween450And499(type)) {
                  if (allowed) {
                     (entity = new Item(type, x, y, style, linkId, rank, (byte)0)).solid = true;
                     entity.setup((byte)0);
                  }
               } else if (type == 550) {
                  if (allowed) {
                     (entity = new Item(type, x, y, style, linkId, rank, (byte)1)).blocking = false;
                     entity.pushable = false;
                     entity.visible = false;
                     entity.solid = false;
                     entity.setup((byte)0);
                  }
               } else if (isBetween510And519(type) && allowed) {
                  (entity = new Item(type, x, y, (byte)100, linkId, rank, (byte)0)).solid = true;
                  entity.setup((byte)0);
               }
            } else if (allowed) {
               entity = new Enemy(instance.stage, type, x, y, style, linkId, rank);
            }
         }

         if (entity != null) {
            this.stage.addActor(entity);
            // Type 0 becomes the stage's hero and camera focus, and the camera is centred on it.
            if (type == 0) {
               this.stage.hero = entity;
               this.stage.focus = entity;
               this.stage.centerOn(entity);
            }
         }
      }
   }

   /**
    * In graphics mode 0 the listed types are dropped. Otherwise, and for the other types in mode 0
    * through the fall-through, an entity is kept when its rank is at least the threshold. For
    * example, rank 1 against threshold 2 is dropped.
    */
   private static boolean isAllowedAt(short type, byte threshold, byte rank) {
      switch (options[2]) {
         case 0:
            if (type == 41 || type == 70 || type == 71 || type == 2 || type == 72 || type == 75 || type == 603 || type == 550
               || type == 74) {
               return false;
            }
         default:
            return rank >= threshold;
      }
   }

   /**
    * The notice is shown only when both dimensions differ from 240 by 320, for example on a 320 by
    * 240 landscape screen, and the current state is remembered in pendingState. Any other size
    * while the notice is up restores the remembered state.
    */
   public final void onSizeChanged(int width, int height) {
      if (width != 240 && height != 320) {
         if (this.state != 16) {
            this.pendingState = this.state;
         }
         this.state = 16;
      } else if (this.state == 16) {
         this.state = this.pendingState;
      }
   }
}
