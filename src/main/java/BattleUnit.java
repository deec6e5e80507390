/*
 * Models one unit in a tile battle: its stats, its grid cell, its screen position, and a small
 * state machine that drives both movement and drawing. update() advances movement each tick: state
 * 1 is free walking started by handleKey, and state 2 with subState 2 follows a queued path from
 * startPath. draw() picks the animation for the current state and often advances or ends it, so
 * drawing also changes state. Moves shift screenX/screenY in small steps and write the unit's code
 * into map.cellOverlays when a step commits a cell. Stats come from level tables and are saved or
 * restored through SaveDataManager, keyed by kind.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class BattleUnit {
   /**
    * Shared tooltip fields read by drawInfo; every draw made while showInfo is false resets them.
    */
   public static boolean showInfo = false;
   public static int infoX;
   public static int infoY;
   public static String infoTop;
   public static String infoBottom;
   public static int infoOffset;
   /**
    * Level-indexed stat tables read by setLevel and load; attackTable has ten entries, so level
    * must stay in 0..9.
    */
   public static int[] bossHpTable = new int[]{10, 20, 30, 40, 50, 60, 70, 80, 90, 99, 109};
   public static int[] hpTable = new int[]{10, 20, 30, 40, 50, 60, 70, 80, 90, 99};
   public static int[] mpTable = new int[]{2, 4, 8, 12, 16, 20, 24, 28, 32, 40};
   public static int[] bossMpTable = new int[]{2, 4, 8, 12, 16, 20, 24, 28, 32, 40};
   public static final byte[] attackTable = new byte[]{3, 7, 10, 13, 17, 20, 23, 27, 30, 33};
   /**
    * hp and mp are ints but are always assigned through byte casts in setLevel and load, so they
    * hold values in -128..127.
    */
   public int hp = 0;
   public int mp = 0;
   public byte attack = 0;
   public byte level = 0;
   public byte exp = 0;
   public byte kind;
   public int col = 5;
   public int row = 23;
   public int screenX;
   public int screenY;
   public int targetX;
   public int targetY;
   public byte attackRange;
   public byte state;
   public byte subState;
   /**
    * Step counter within a one-cell move; 0 means the unit is between cells, and new moves, turns
    * and stops are only decided at 0.
    */
   public byte frame = 0;
   public boolean idle = true;
   /**
    * From moveStep, direction 0 moves up-left on screen, 1 down-right, 2 down-left and 3 up-right.
    */
   public byte direction = 0;
   private TileMap map;
   private GameCanvas renderer;
   /**
    * Queue of byte[]{col,row} cells; the path walk in update consumes it from the front.
    */
   private Vector path;
   public boolean moving;
   public boolean attackAnimating;
   public byte animFrame;
   public boolean selected;
   public byte moveRange = 7;
   /**
    * Code written into map.cellOverlays for the cell this unit stands on.
    */
   public byte tileCode;
   public byte trap;
   public byte pet;
   private byte tick;
   private boolean blinkOn;
   /**
    * Set by setLevelForced; when true, each finished path step checks map.cellEffects for a trap
    * on the new cell.
    */
   private boolean forced;
   public AnimationPlayer animator;
   public boolean frozen;
   public boolean poisoned;
   public boolean burning;
   public boolean blessed;
   public boolean isBoss;
   public boolean hidden;
   public byte action;
   public boolean actionPending;
   /**
    * timer, savedState and frameLimit belong to the blink started by startBlink; savedState also
    * serves castSpell and restoreState.
    */
   private byte timer;
   private byte savedState;
   private byte frameLimit;
   private byte castFrame;
   /**
    * Shared by all units as the frame passed to the magic effect in drawAura.
    */
   public static byte effectId = 0;
   /**
    * Frame count for the dying, vanishing and appearing animations; die, startVanish and appearAt
    * reset it to 0.
    */
   private byte animTick;
   public boolean fadedOut;
   public boolean vanishing;
   public boolean removed;
   /**
    * Set when a forced path step lands on a trap cell; counterDamage then holds that cell's effect
    * type, which takeHit and drawTrap read.
    */
   public boolean counterAttack;
   public byte counterDamage;
   /**
    * Unit that receives skillParam as damage at the impact frame of drawAttack or drawSkillAttack.
    */
   public BattleUnit counterTarget;
   public int skillParam;
   private byte damage;
   private int hurtTimer;
   private byte animCounter;
   private byte savedMainState;
   private byte savedSubState;
   public boolean hurt;
   public boolean justHit;
   public boolean hurtShown;
   public boolean trapActive;
   private byte spinFrame;
   private byte spinDelay;
   /**
    * Extra vertical screen offset, applied once when a path step spans more than one row.
    */
   private int stepSize;
   private byte moveDir;
   public byte drawOffset;
   /**
    * Cell being entered during a move; it is set before the first step and becomes col/row when
    * moveStep commits.
    */
   public byte[] targetCell;
   /**
    * Overlay code that was in the current cell before this unit claimed it, restored when the unit
    * leaves; -128 is the empty code.
    */
   public byte occupant;

   static {
      byte[] rangeTable = new byte[]{10, 20, 40, 80, 120, 80, 99, 120};
      byte[] growthTable = new byte[]{3, 5, 7, 10, 10, 10, 10, 10, 10, 10, 10, 10};
      byte[] bonusTable = new byte[]{2, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
   }

   /**
    * Draws infoTop one line height above infoBottom, both 7 px left of infoX and raised by
    * infoOffset.
    */
   public static void drawInfo(Graphics g) {
      if(showInfo) {
         GameCanvas.drawString(g, infoTop, infoX - 7, infoY - GameCanvas.lineHeight - infoOffset);
         GameCanvas.drawString(g, infoBottom, infoX - 7, infoY - infoOffset);
      } else {
         // Because everything is cleared here, callers must set all tooltip fields again before
         // turning showInfo back on.
         infoX = 0;
         infoY = 0;
         infoTop = "";
         infoBottom = "";
         infoOffset = 0;
      }

   }

   /**
    * The renderer comes from map.game, so the map must already hold its game. col and row keep
    * their defaults of 5 and 23 until the unit is placed.
    */
   public BattleUnit(TileMap map, byte tileCode, byte kind) {
      this.occupant = -128;
      this.targetCell = new byte[2];
      this.trap = -1;
      this.pet = -1;
      this.map = map;
      this.renderer = map.game;
      this.tileCode = tileCode;
      this.kind = kind;
      this.state = 0;
      this.removed = false;
   }

   public final void setLevelForced(byte level, boolean forced) {
      this.forced = forced;
      setLevel(level);
   }

   /**
    * Kinds -5, -14, -6 and -7 take HP and MP from the boss tables, every other kind from the
    * normal ones, and attack is shared. For example, level 9 gives hp 99, mp 40 and attack 33 in
    * both cases, because the tables match in their first ten entries.
    */
   public final void setLevel(byte level) {
      if(kind != -5 && kind != -14 && kind != -6 && kind != -7) {
         hp = (byte)hpTable[level];
         mp = (byte)mpTable[level];
      } else {
         hp = (byte)bossHpTable[level];
         mp = (byte)bossMpTable[level];
      }
      attack = attackTable[level];
      this.level = level;
   }

   public final void draw(Graphics g, int offsetX, int offsetY, byte drawOffset) {
      // Screen position is the unit's screen coordinates plus the map scroll and the caller's
      // offset, raised by drawOffset.
      int x = screenX + map.scrollX + offsetX;
      int y = screenY + map.scrollY + offsetY - drawOffset;
      // The appear animation runs before the removed check, so a unit appearing through appearAt
      // is drawn even while removed is still set.
      drawVanish(g, x, y);
      if(removed) {
         return;
      }
      this.drawOffset = drawOffset;
      // Kind -9 draws only through drawBoss plus the blessed icon, with no shadow and no state
      // animation.
      if(kind == -9) {
         drawBoss(g, x, y);
         if(blessed) {
            map.game.statusIcons.draw(g, x - 10, y - 45, 1, 1);
         }
         return;
      }
      if(state != 3) {
         g.drawImage(GameCanvas.shadowImage, x - 8, y - 3, 0);
      }
      // States: 0 standing, 1 walking, 2 an action chosen by subState (2 path walk, 4 attack, 5
      // hurt, 6 trap, 7 skill attack), 3 dying, 4 blink, 5 cast, 7 vanish, 8 aura.
      switch(state) {
         case 0:
            drawStanding(g, x, y, direction, true);
            break;
         case 1:
            drawWalking(g, x, y);
            break;
         case 2:
            switch(subState) {
               case 2:
                  drawWalking(g, x, y);
                  break;
               case 4:
                  drawAttack(g, x, y);
                  break;
               case 5:
                  drawHurt(g, x, y, true);
                  break;
               case 6:
                  drawTrap(g, x, y);
                  break;
               case 7:
                  drawSkillAttack(g, x, y);
                  break;
               default:
                  break;
            }
            break;
         case 3:
            // dying: blink first, then smoke, then mark as finished
            if(animTick <= 5) {
               // blinkOn flips on every drawn frame, so the unit flashes for ticks 0 to 5, shows
               // smoke at ticks 6 and 7, and sets fadedOut from tick 8.
               if(blinkOn) {
                  drawStanding(g, x, y, direction, false);
               }
               blinkOn = !blinkOn;
            } else if(animTick <= 6) {
               GameCanvas.deadSprite.draw(g, x - 8, y - 32, 1, 1);
            } else if(animTick <= 7) {
               GameCanvas.deadSprite.draw(g, x - 8, y - 32, 1, 1);
            } else if(animTick >= 8) {
               fadedOut = true;
            }
            animTick++;
            break;
         case 4:
            drawBlink(g, x, y);
            break;
         case 5:
            drawCast(g, x, y);
            break;
         case 7:
            // Vanish shows smoke frames 2, 1, 2 in pairs of ticks and nothing at tick 7.
            if(animTick <= 2) {
               GameCanvas.deadSprite.draw(g, x - 8, y - 32, 1, 2);
            } else if(animTick <= 4) {
               GameCanvas.deadSprite.draw(g, x - 8, y - 32, 1, 1);
            } else if(animTick <= 6) {
               GameCanvas.deadSprite.draw(g, x - 8, y - 32, 1, 2);
            } else if(animTick >= 8) {
               // When the vanish finishes, the map cell is freed and the unit is marked removed,
               // but it stays in map.heroes and map.sprites.
               map.cellOverlays[row * map.mapWidth + col] = -128;
               removed = true;
               state = 0;
            }
            animTick++;
            break;
         case 8:
            drawAura(g, x, y);
            break;
         default:
            break;
      }
      // Only one status icon is drawn, checked in the order blessed, poisoned, burning.
      if(blessed) {
         map.game.statusIcons.draw(g, x - 10, y - 45, 1, 1);
         return;
      }
      if(poisoned) {
         map.game.statusIcons.draw(g, x - 10, y - 45, 1, 2);
         return;
      }
      if(burning) {
         map.game.statusIcons.draw(g, x - 10, y - 45, 1, 3);
      }
   }

   /**
    * Maps action 0..7 onto animator actions; any other value keeps whatever action the animator
    * already has.
    */
   private void drawBoss(Graphics g, int x, int y) {
      switch(action) {
         case 0:
            animator.setAction(0);
            break;
         case 1:
            animator.setAction(4);
            break;
         case 2:
            animator.setAction(7);
            break;
         case 3:
            animator.setAction(6);
            break;
         case 4:
            animator.setAction(3);
            break;
         case 5:
            animator.setAction(5);
            break;
         case 6:
            animator.setAction(1);
            break;
         case 7:
            animator.setAction(2);
            break;
         default:
            break;
      }
      animator.draw(g, x, y);
   }

   /**
    * Plays the appear animation started by appearAt in any state; at tick 8 it clears removed and
    * vanishing and sets state 0, so the unit then stands. Tick 7 draws only the shadow.
    */
   private void drawVanish(Graphics g, int x, int y) {
      if(vanishing) {
         g.drawImage(GameCanvas.shadowImage, x - 8, y - 3, 0);
         if(animTick <= 2) {
            GameCanvas.deadSprite.draw(g, x - 8, y - 32, 1, 2);
         } else if(animTick <= 4) {
            GameCanvas.deadSprite.draw(g, x - 8, y - 32, 1, 1);
         } else if(animTick <= 6) {
            GameCanvas.deadSprite.draw(g, x - 8, y - 32, 1, 2);
         } else if(animTick >= 8) {
            removed = false;
            state = 0;
            vanishing = false;
         }
         animTick++;
      }
   }

   /**
    * Saves the current state and enters state 4. drawBlink restores it after limit+1 frames and
    * only then clears actionPending; for example, limit 3 draws four blink frames.
    */
   public final void startBlink(byte limit) {
      actionPending = true;
      timer = 0;
      savedState = state;
      state = 4;
      frameLimit = limit;
   }

   /**
    * Enters state 5, which drawCast repeats until something changes state; restoreState returns to
    * the state saved here.
    */
   public final void castSpell() {
      timer = 0;
      savedState = state;
      state = 5;
      castFrame = 0;
      if(!GameCanvas.inGameplay) {
         System.out.println();
      }
   }

   public final void restoreState() {
      state = savedState;
   }

   /**
    * Runs 21 frames, animFrame 0..20. Frames 9 and 10 fill the whole screen, frame 13 applies
    * skillParam to counterTarget, and after frame 20 the unit goes to state 1 with attackAnimating
    * cleared.
    */
   private void drawSkillAttack(Graphics g, int x, int y) {
      animator.repeatsLeft = 1;
      if(animFrame == 13) {
         if(counterTarget != null) {
            counterTarget.takeDamage((byte)skillParam);
         }
      } else if(animFrame >= 9 && animFrame <= 10) {
         // screen flash
         g.setColor(268435455);
         g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
      }
      // Directions 1 and 3 reuse the animations of 2 and 0, drawn mirrored; the other
      // direction-based draws follow the same pattern.
      switch(direction) {
         case 0:
            animator.setAction(9);
            animator.draw(g, x, y);
            break;
         case 1:
            animator.setAction(8);
            animator.drawFlipped(g, x, y);
            break;
         case 2:
            animator.setAction(8);
            animator.draw(g, x, y);
            break;
         case 3:
            animator.setAction(9);
            animator.drawFlipped(g, x, y);
            break;
         default:
            break;
      }
      if(animFrame >= 20) {
         attackAnimating = false;
         state = 1;
         return;
      }
      animFrame++;
   }

   private void drawCast(Graphics g, int x, int y) {
      animator.repeatsLeft = -1;
      // If the animator throws, the unit falls back to the standing pose so drawing can go on.
      try {
         switch(direction) {
            case 0:
               animator.setAction(11);
               animator.draw(g, x, y);
               break;
            case 1:
               animator.setAction(10);
               animator.drawFlipped(g, x, y);
               break;
            case 2:
               animator.setAction(10);
               animator.draw(g, x, y);
               break;
            case 3:
               animator.setAction(11);
               animator.drawFlipped(g, x, y);
               break;
            default:
               break;
         }
      } catch (Exception e) {
         e.printStackTrace();
         drawStanding(g, x, y, direction, false);
      }
      // castFrame counts a 0..4 frame cycle, apart from the limit that startBlink sets for
      // drawBlink.
      if(castFrame >= 4) {
         castFrame = 0;
         return;
      }
      castFrame++;
   }

   private void drawBlink(Graphics g, int x, int y) {
      // Even timer values show the cast pose and odd ones the standing pose, which gives the
      // blink.
      if(timer % 2 == 0) {
         drawCast(g, x, y);
      } else {
         drawStanding(g, x, y, direction, false);
      }
      if(timer >= frameLimit) {
         state = savedState;
         actionPending = false;
      }
      timer++;
   }

   /**
    * State 8 lasts until resetState or another state change.
    */
   public final void showAura() {
      state = 8;
   }

   public final void resetState() {
      state = 0;
   }

   /**
    * Kind -8 draws the magic effect at the shared effectId. Other kinds draw three light effects
    * in a triangle under the unit, at the map's animation frame.
    */
   private void drawAura(Graphics g, int x, int y) {
      drawStanding(g, x, y, direction, false);
      if(kind == -8) {
         renderer.magicEffect.draw(g, x, y + 5, effectId);
         return;
      }
      renderer.lightEffect.draw(g, x - 15, y + 40, map.animFrame);
      renderer.lightEffect.draw(g, x, y + 50, map.animFrame);
      renderer.lightEffect.draw(g, x + 15, y + 40, map.animFrame);
   }

   /**
    * Only starts the dying animation, which sets fadedOut after eight ticks; the unit stays in its
    * cell and in the map lists.
    */
   public final void die() throws Exception {
      state = 3;
      animTick = 0;
   }

   /**
    * Moves the grid cell and starts the appear animation; screenX and screenY are not recalculated
    * here.
    */
   public final void appearAt(byte col, byte row) {
      this.col = col;
      this.row = row;
      animTick = 0;
      vanishing = true;
   }

   /**
    * The cell is first set to empty; with detach, the code that was under the unit when it arrived
    * is written back, and the unit leaves heroes and sprites.
    */
   public final void remove(boolean detach) {
      removed = true;
      map.cellOverlays[row * map.mapWidth + col] = -128;
      if(detach) {
         setCell(occupant);
         map.heroes.removeElement(this);
         map.sprites.removeElement(this);
      }
   }

   /**
    * State 7 is handled in draw: after eight ticks the cell is freed and removed is set.
    */
   public final void startVanish() {
      animTick = 0;
      state = 7;
   }

   /**
    * A path step lasts four updates (frame 0..3), each moving 4 px sideways and 2 px vertically,
    * so one cell is 16 by 8 px plus any jump. An empty path ends the walk in state 1 with moving
    * cleared.
    */
   public final void update() {
      switch(state) {
         case 1:
            stepForward();
            break;
         case 2:
            switch(subState) {
               case 2: {
                  if(path.size() <= 0) {
                     state = 1;
                     moving = false;
                     return;
                  }
                  // At frame 0 the next cell becomes the target, any multi-row jump is prepared,
                  // and direction is set toward the target.
                  if(frame == 0) {
                     byte[] cell = (byte[])path.elementAt(0);
                     targetCell = cell;
                     prepareJump(cell[0], cell[1]);
                     direction = TileMap.relativeDirection((byte)col, (byte)row, cell[0], cell[1]);
                  }
                  moveStep(true, frame, (byte)3, (byte)4, (byte)2);
                  if(frame >= 3) {
                     byte trapType;
                     // By frame 3 every direction has committed, so col and row already hold the
                     // new cell. A trap there stops the walk in state 0, and the path keeps its
                     // remaining cells.
                     if(forced && (trapType = map.cellEffects[col][row]) != 0) {
                        counterAttack = true;
                        counterDamage = trapType;
                        state = 0;
                     }
                     path.removeElementAt(0);
                     frame = 0;
                     break;
                  }
                  frame++;
                  break;
               }
               default:
                  break;
            }
            break;
         default:
            break;
      }
      // blinkOn flips every third update, whatever the state.
      if(tick >= 2) {
         tick = 0;
         blinkOn = !blinkOn;
         return;
      }
      tick++;
   }

   /**
    * A skill doubles power: power 5 gives skillParam 10 through subState 7, otherwise 5 through
    * subState 4. The damage lands later, on the impact frame of the animation.
    */
   public final void startCounter(boolean skill, BattleUnit target, int power) {
      this.counterTarget = target;
      skillParam = skill ? power * 2 : power;
      attackAnimating = true;
      subState = skill ? (byte)7 : (byte)4;
      state = 2;
      animFrame = 0;
   }

   /**
    * The Vector is kept, not copied, and the walk removes its entries, so the caller's Vector
    * shrinks as cells are walked.
    */
   public final void startPath(Vector path) {
      this.path = path;
      state = 2;
      subState = 2;
      moving = true;
      frame = 0;
   }

   public final void takeDamage(byte damage) {
      hurt = true;
      // The state and subState are saved so that drawHurt(finish=true) can restore them after 10
      // frames. A hit during the hurt state 2/5 keeps the pair saved before it.
      if(state != 2 || subState != 5) {
         savedMainState = state;
         savedSubState = subState;
      }
      this.damage = damage;
      hurtTimer = 0;
      state = 2;
      subState = 5;
      justHit = true;
      animCounter = 0;
      // HP loss and the game-over check only happen while GameCanvas.inGameplay is false;
      // otherwise only the hurt animation plays.
      if(!GameCanvas.inGameplay) {
         hp -= damage;
         for(int index = 0; index < map.heroes.size(); index++) {
            // Game over fires once for each unit of the same kind, this one included, while hp is
            // below 1. A unit with no other unit of its kind still triggers it, because this unit
            // is in map.heroes itself.
            if(((BattleUnit)map.heroes.elementAt(index)).kind == kind && hp < 1) {
               GameCanvas.openGamePage();
            }
         }
      }
   }

   /**
    * Clears the current cell's trap effect, so it triggers once, and enters state 2/6. For type 1,
    * takeDamage then saves 2/6 and switches to hurt; drawHurt returns to 2/6 after 10 frames, and
    * drawTrap runs until animCounter reaches 40.
    */
   public final void takeHit(byte damage) {
      map.cellEffects[col][row] = 0;
      hurt = true;
      this.damage = damage;
      hurtTimer = 0;
      state = 2;
      subState = 6;
      animCounter = 0;
      trapActive = true;
      spinDelay = 0;
      counterAttack = false;
      if(counterDamage == 1) {
         takeDamage(damage);
      }
   }

   /**
    * Ends at animCounter 40 with state 0, not with a saved state.
    */
   private void drawTrap(Graphics g, int x, int y) {
      if(counterDamage == 1) {
         drawHurt(g, x, y, false);
      } else {
         drawStanding(g, x, y, direction, true);
      }
      drawTrapEffect(g, x - 5, y, counterDamage);
      animCounter++;
      if(animCounter >= 40) {
         state = 0;
         trapActive = false;
      }
   }

   /**
    * Type 2 draws nothing. Type 3 cycles puzzleSprite frames 1 to 3, moving on every third call.
    * Type 1 and any other type draw fire.
    */
   private void drawTrapEffect(Graphics g, int x, int y, byte type) {
      switch(type) {
         case 1:
            map.game.fireEffect.draw(g, x, y);
            return;
         case 2:
            return;
         case 3:
            map.game.puzzleSprite.draw(g, x - 20, y - 30, 1, spinFrame + 1);
            if(spinDelay >= 2) {
               if(spinFrame >= 2) {
                  spinFrame = 0;
               } else {
                  spinFrame++;
               }
               spinDelay = 0;
               return;
            }
            spinDelay++;
            return;
         default:
            map.game.fireEffect.draw(g, x, y);
            return;
      }
   }

   /**
    * Non-boss units show the hurt pose for animCounter 0..2, then stand. The damage number rises
    * one pixel per frame for 11 frames. With finish, the saved state and subState return once
    * animCounter reaches 10, but bosses go to state 0 instead.
    */
   private void drawHurt(Graphics g, int x, int y, boolean finish) {
      if(isBoss) {
         animator.setAction(0);
         animator.draw(g, x, y);
      } else {
         animator.repeatsLeft = 1;
         if(animCounter <= 2) {
            switch(direction) {
               case 0:
                  animator.setAction(7);
                  animator.draw(g, x, y);
                  break;
               case 1:
                  animator.setAction(6);
                  animator.drawFlipped(g, x, y);
                  break;
               case 2:
                  animator.setAction(6);
                  animator.draw(g, x, y);
                  break;
               case 3:
                  animator.setAction(7);
                  animator.drawFlipped(g, x, y);
                  break;
               default:
                  break;
            }
         } else {
            drawStanding(g, x, y, direction, true);
         }
      }
      if(justHit && !hurtShown) {
         hurtShown = true;
      }
      // damage number floats upward
      if(hurtTimer <= 10 && !GameCanvas.inGameplay) {
         GameCanvas.drawNumber(g, "" + Math.abs(damage), x - 5, y - hurtTimer - 30, 0);
      }
      if(finish && animCounter >= 10) {
         subState = savedSubState;
         state = savedMainState;
         hurt = false;
         hurtShown = false;
         if(isBoss) {
            state = 0;
         }
      }
      animCounter++;
      hurtTimer++;
      justHit = false;
   }

   /**
    * Five frames: the damage lands at frame 1, and after frame 4 the unit goes to state 1.
    */
   private void drawAttack(Graphics g, int x, int y) {
      animator.repeatsLeft = 1;
      switch(direction) {
         case 0:
            animator.setAction(5);
            animator.draw(g, x, y);
            break;
         case 1:
            animator.setAction(4);
            animator.drawFlipped(g, x, y);
            break;
         case 2:
            animator.setAction(4);
            animator.draw(g, x, y);
            break;
         case 3:
            animator.setAction(5);
            animator.drawFlipped(g, x, y);
            break;
         default:
            break;
      }
      if(animFrame == 1) {
         if(counterTarget != null) {
            counterTarget.takeDamage((byte)skillParam);
         }
         if(!GameCanvas.inGameplay) {
            System.out.println();
         }
      }
      if(animFrame >= 4) {
         attackAnimating = false;
         state = 1;
         return;
      }
      animFrame++;
   }

   private void drawStanding(Graphics g, int x, int y, byte dir, boolean animate) {
      // Bosses draw frame 0 regardless of direction.
      if(isBoss) {
         animator.draw(g, x, y, 0);
         return;
      }
      switch(dir) {
         case 0:
            animator.setAction(1);
            animator.draw(g, x, y);
            break;
         case 1:
            animator.setAction(0);
            animator.drawFlipped(g, x, y);
            break;
         case 2:
            animator.setAction(0);
            animator.draw(g, x, y);
            break;
         case 3:
            animator.setAction(1);
            animator.drawFlipped(g, x, y);
            break;
         default:
            break;
      }
      // Shares tick and blinkOn with update, so drawing with animate makes them advance faster.
      if(animate) {
         if(tick >= 2) {
            tick = 0;
            blinkOn = !blinkOn;
            return;
         }
         tick++;
      }
   }

   private void drawWalking(Graphics g, int x, int y) {
      switch(direction) {
         case 0:
            animator.setAction(3);
            animator.draw(g, x, y);
            return;
         case 1:
            animator.setAction(2);
            animator.drawFlipped(g, x, y);
            return;
         case 2:
            animator.setAction(2);
            animator.draw(g, x, y);
            return;
         case 3:
            animator.setAction(3);
            animator.drawFlipped(g, x, y);
            break;
         default:
            break;
      }
   }

   /**
    * At frame 0 the walk stops if idle is set, or if the neighbour cell is blocked, which also
    * sets idle. A move lasts tileHeight/4 frames of 2 px vertically; tileHeight 32 gives steps 7,
    * eight frames and 16 px. State stays 1, so walking repeats cell by cell until setIdle or a
    * block.
    */
   private void stepForward() {
      if(idle && frame == 0) {
         state = 0;
         return;
      }
      if(map.isBlocked(col, row, direction, true) && frame == 0) {
         state = 0;
         idle = true;
         return;
      }
      if(frame == 0) {
         targetCell = map.getNeighbor((byte)col, (byte)row, direction, true);
      }
      // Equals half a tile of height in 2 px steps, which matches the row spacing that placeOnMap
      // uses.
      byte steps = (byte)(map.tileHeight / 4 - 1);
      moveStep(true, frame, steps, (byte)4, (byte)2);
      if(frame >= steps) {
         frame = 0;
         return;
      }
      frame++;
   }

   private void prepareJump(byte targetCol, byte targetRow) {
      // Only a step that spans more than one row gets a jump. For example, row 5 to row 8 gives
      // distance 3 and stepSize (3-1)/2*tileHeight = tileHeight, added downward.
      int distance = Math.abs(targetRow - row);
      moveDir = 0;
      if(distance > 1) {
         stepSize = (distance - 1) / 2 * map.tileHeight;
         if(targetRow > row) {
            moveDir = 1;
            return;
         }
         moveDir = 2;
      }
   }

   private void applyJump() {
      // The jump is applied once, at commit, and then cleared.
      switch(moveDir) {
         case 1:
            screenY += stepSize;
            break;
         case 2:
            screenY -= stepSize;
            break;
         default:
            break;
      }
      moveDir = 0;
   }

   /**
    * Directions 0 and 3 commit the new cell on the last step, and directions 1 and 2 commit it on
    * step 0. The order matters: the old cell gets its previous occupant back before col and row
    * change, then the new cell is claimed. When selected is set, the camera moves opposite to the
    * unit so the unit stays fixed on screen.
    */
   private void moveStep(boolean commit, byte step, byte lastStep, byte dx, byte dy) {
      // Each call moves dx sideways and dy vertically; the callers always pass commit as true.
      switch(direction) {
         case 0:
            if(selected) {
               map.scrollY += dy;
               map.scrollX += dx;
            }
            screenX -= dx;
            screenY -= dy;
            if(step == lastStep) {
               if(commit) {
                  setCell(occupant);
                  col = targetCell[0];
                  row = targetCell[1];
                  occupyCell(tileCode);
               }
               applyJump();
               return;
            }
            break;
         case 1:
            if(selected) {
               map.scrollY -= dy;
               map.scrollX -= dx;
            }
            screenY += dy;
            screenX += dx;
            if(step == 0) {
               if(commit) {
                  setCell(occupant);
                  col = targetCell[0];
                  row = targetCell[1];
                  occupyCell(tileCode);
               }
               applyJump();
               return;
            }
            break;
         case 2:
            if(selected) {
               map.scrollY -= dy;
               map.scrollX += dx;
            }
            screenY += dy;
            screenX -= dx;
            if(step == 0) {
               if(commit) {
                  setCell(occupant);
                  col = targetCell[0];
                  row = targetCell[1];
                  occupyCell(tileCode);
               }
               applyJump();
               return;
            }
            break;
         case 3:
            if(selected) {
               map.scrollY += dy;
               map.scrollX -= dx;
            }
            screenY -= dy;
            screenX += dx;
            if(step == lastStep) {
               if(commit) {
                  setCell(occupant);
                  col = targetCell[0];
                  row = targetCell[1];
                  occupyCell(tileCode);
               }
               applyJump();
            }
            break;
         default:
            break;
      }
   }

   /**
    * Cell centre: x = col*tileWidth + tileWidth/2 and y = row*tileHeight/2 + tileHeight/2, so rows
    * sit half a tile apart. With tileWidth 32, tileHeight 16, col 2 and row 3, x is 80 plus 16 for
    * the odd row, 96, and y is 32. The overlay is written directly, so occupant is not recorded
    * here.
    */
   public final void placeOnMap(boolean occupy) {
      selected = true;
      map.centerOn((byte)col, (byte)row, false);
      targetX = col * map.tileWidth + map.tileWidth / 2;
      targetY = row * (map.tileHeight / 2) + map.tileHeight / 2;
      // odd rows are shifted by half a tile
      if(row % 2 != 0) {
         targetX += map.tileWidth / 2;
      }
      if(occupy) {
         map.cellOverlays[row * map.mapWidth + col] = tileCode;
         screenX = targetX;
         screenY = targetY;
      }
   }

   /**
    * Same centre calculation as placeOnMap, but it claims the cell through occupyCell, which
    * records occupant.
    */
   public final void resetPosition() {
      targetX = col * map.tileWidth + map.tileWidth / 2;
      targetY = row * (map.tileHeight / 2) + map.tileHeight / 2;
      if(row % 2 != 0) {
         targetX += map.tileWidth / 2;
      }
      occupyCell(tileCode);
      screenX = targetX;
      screenY = targetY;
   }

   /**
    * A non-empty code already in the cell is looked up in TileMap.unitTable by its decimal string
    * and becomes map.activeEntity. The hover marker goes 5 px right for directions 0 and 1 and 5
    * px left otherwise.
    */
   public final void occupyCell(byte code) {
      occupant = map.cellOverlays[row * map.mapWidth + col];
      if(occupant != -128) {
         map.activeEntity = (BattleUnit)TileMap.unitTable.get("" + occupant);
         map.hoverCol = (byte)col;
         map.hoverRow = (byte)row;
         map.hoverSubX = direction != 0 && direction != 1 ? (byte)-5 : (byte)5;
         map.hoverSubY = -3;
      } else {
         map.activeEntity = null;
      }
      map.cellOverlays[row * map.mapWidth + col] = code;
   }

   public final void setCell(byte code) {
      map.cellOverlays[row * map.mapWidth + col] = code;
   }

   /**
    * Only standing or walking units respond, and keyCode is ignored.
    */
   public final void handleKey(int keyCode, int gameAction) {
      switch(state) {
         case 0:
         case 1:
            turn(gameAction);
            break;
         default:
            break;
      }
   }

   private void turn(int gameAction) {
      // Turning only happens at a cell boundary while idle. State becomes 1 even for a
      // non-direction action; then idle stays set, and the next update drops back to state 0.
      if(idle && frame == 0) {
         state = 1;
         switch(gameAction) {
            case Canvas.UP:
               idle = false;
               direction = 0;
               return;
            case Canvas.LEFT:
               idle = false;
               direction = 2;
               return;
            case Canvas.RIGHT:
               idle = false;
               direction = 3;
               break;
            case Canvas.DOWN:
               idle = false;
               direction = 1;
               return;
            default:
               break;
         }
         return;
      }
   }

   /**
    * Writes every value as a string into a record named by kind; any exception is printed and
    * ignored.
    */
   public final void save() {
      try {
         SaveDataManager data = new SaveDataManager();
         data.open("" + kind);
         data.setValue("hp", "" + hp);
         data.setValue("mp", "" + mp);
         data.setValue("at", "" + attack);
         data.setValue("exp", "" + exp);
         data.setValue("level", "" + level);
         data.setValue("trap", "" + trap);
         data.setValue("pet", "" + pet);
         data.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Level defaults to 1. HP and MP defaults come from the boss tables for every kind, and attack
    * from attackTable at the loaded level.
    */
   public final void load() {
      try {
         SaveDataManager data = new SaveDataManager();
         data.open("" + kind);
         level = (byte)SaveDataManager.getInt("level", 1);
         hp = (byte)SaveDataManager.getInt("hp", bossHpTable[level]);
         mp = (byte)SaveDataManager.getInt("mp", bossMpTable[level]);
         attack = (byte)SaveDataManager.getInt("at", attackTable[level]);
         trap = (byte)SaveDataManager.getInt("trap", -1);
         pet = (byte)SaveDataManager.getInt("pet", -1);
         data.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Walking stops at the next cell boundary, since stepForward checks idle only at frame 0.
    */
   public final void setIdle() {
      idle = true;
   }
}
