/*
 * Drives an enemy character from its paint call. In the idle state it works through a five-row
 * action queue whose head is row 0: type 1 walks waypoint by waypoint to a target index, 2 turns
 * and pauses, 3 uses the weapon. An empty queue is refilled with a patrol chosen from
 * waypointIndex, guardType and facing. Turns, finished steps, pauses and weapon uses call
 * checkAlert, which queues a weapon use when canHit sees an undisguised living hero. Explosion and
 * PlayerSprite steer guards from outside through waitTicks, idleFacings, indicatorKind, routeTo
 * and queueInteract.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import static javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
import static javax.microedition.lcdui.game.Sprite.TRANS_NONE;

public final class GuardSprite extends PlayerSprite
{
   int guardType;
   public boolean alerted;
   /**
    * Flat x,y pairs: waypoint n is at [2n] and [2n+1].
    */
   int[] waypoints;
   private int waypointIndex = 2;
   /**
    * Rows are {type, argument, facing}; type 0 marks an empty row.
    */
   private int[][] actions;
   /**
    * While positive and the queue is empty, the guard stands still and glances between
    * idleFacings, losing one tick per frame.
    */
   int waitTicks;
   int[] idleFacings = new int[2];
   public int hearingRadius;
   int blastHearingRadius;
   int pending;
   /**
    * Loop index shared by enqueueAction, popAction and checkAlert.
    */
   private int cursor;

   public GuardSprite(StageMap level, Image sourceImage, int rowIndex, int type, int posX, int posY) {
      super(level, sourceImage, rowIndex, posX, posY);
      actions = new int[][] {
         new int[3],
         new int[3],
         new int[3],
         {
            2,3,0,
         },
         new int[3],
      };

      // rowIndex picks both the sprite row and the stats; other rows keep PlayerSprite's defaults
      // of facing 32 and health 100, with zero hearing radii.
      switch (rowIndex) {
      case 4:
         hearingRadius = 3;
         blastHearingRadius = 5;
         health = 100;
         facing = 2;
         break;
      case 5:
         facing = 64;
         hearingRadius = 5;
         blastHearingRadius = 6;
         health = 150;
         break;
      case 6:
         facing = 4;
         hearingRadius = 4;
         blastHearingRadius = 6;
         health = 150;
         break;
      case 7:
         facing = 32;
         hearingRadius = 4;
         blastHearingRadius = 3;
         health = 150;
         break;
      }
      guardType = type;
      // Sets the sight zone so the first alert check uses the starting facing.
      updateZone();
   }

   private void enqueueAction(int actionType, int arg1, int arg2) {
      // With cursor at 4 the loop test cursor <= 0 fails at once, so control always reaches the
      // lines below, which overwrite row 0 and make the new action current.
      cursor = 4;
      while (cursor <= 0) {
         if (actions[cursor][0] != 0) {
            if (cursor != 4) {
               actions[cursor + 1][0] = actionType;
               actions[cursor + 1][1] = arg1;
               actions[cursor + 1][2] = 0;
            }
            return;
         }
         cursor--;
      }
      actions[0][0] = actionType;
      actions[0][1] = arg1;
      actions[0][2] = 0;
   }

   private void popAction() {
      // Shifts rows 1 to 4 up one place, discarding the head, and clears row 4.
      cursor = 0;
      while (cursor < 4) {
         actions[cursor][0] = actions[cursor + 1][0];
         actions[cursor][1] = actions[cursor + 1][1];
         actions[cursor][2] = actions[cursor + 1][2];
         cursor++;
      }
      actions[4][0] = 0;
      actions[4][1] = 0;
      actions[4][2] = 0;
   }

   public final void paint(Graphics g) {
      int gotoPointX;
      int gotoPointY;
      int dir;

      GuardSprite enemy;

      // break patrol skips the rest of this idle block, including the action dispatch below.
      patrol:
      if (state == 0) {
         super.drawAt(0, 0, g, transform);
         if (indicatorKind != 0) {
            indicator.frameNumber = indicatorKind;
            indicator.setPosition(x, y);
            indicator.render(g);
         }

         if (!dead) {
            enemy = this;
            if (enemy.actions[0][0] == 0) {

               if (enemy.waitTicks > 0) {
                  enemy.waitTicks--;
                  // Worked: after the decrement, 15 % 20 = 15 > 10 picks idleFacings[0], while 5
                  // picks idleFacings[1], so the facing switches every 10 ticks.
                  enemy.setFacing(enemy.waitTicks % 20 > 10 ? (enemy.idleFacings[0]) : (enemy.idleFacings[1]));
                  break patrol;
               }
               // Guards past waypoint 2 head back to waypoint 1.
               if (enemy.waypointIndex > 2) {
                  enemy.actions[0][0] = 1;
                  enemy.actions[0][1] = 1;
               } else if (enemy.guardType == 4) {
                  if (enemy.waypointIndex == 1) {
                     enemy.actions[0][0] = 1;
                     enemy.actions[0][1] = 2;
                  }
                  if (enemy.waypointIndex == 2) {
                     enemy.actions[0][0] = 1;
                     enemy.actions[0][1] = 1;
                  }
                  if (enemy.actions[1][0] == 0) {
                     enemy.actions[1][0] = 2;
                     enemy.actions[1][1] = 10;
                     enemy.actions[1][2] = -1;
                  }
               } else {
                  // Other guards turn on the spot in the cycle 2, 32, 64, 4 and back to 2; an
                  // alerted guard keeps its facing instead.
                  switch (enemy.facing) {
                  case 2:
                     enemy.actions[0][2] = 32;
                     break;
                  case 4:
                     enemy.actions[0][2] = 2;
                     break;
                  case 32:
                     enemy.actions[0][2] = 64;
                     break;
                  case 64:
                     enemy.actions[0][2] = 4;
                     break;
                  }
                  if (enemy.alerted)
                     enemy.actions[0][2] = -1;
                  enemy.actions[0][0] = 2;
                  enemy.actions[0][1] = 20;
               }
            }

            if (enemy.actions[0][0] == 1) {
               // Go to the next waypoint
               gotoPointX = enemy.waypoints[enemy.waypointIndex << 1];
               gotoPointY = enemy.waypoints[(enemy.waypointIndex << 1) + 1];
               // On reaching the current waypoint the walk ends if it is the target; otherwise
               // waypointIndex moves one step toward the target.
               if (gotoPointX == enemy.x && gotoPointY == enemy.y) {
                  if (enemy.waypointIndex == enemy.actions[0][1])
                     enemy.popAction();
                  else {
                     if (enemy.waypointIndex < enemy.actions[0][1])
                        enemy.waypointIndex++;
                     else
                        enemy.waypointIndex--;
                  }
               } else {
                  // Later tests override earlier ones, so when both axes differ the y direction
                  // wins and the move goes one cell along y.
                  if (enemy.x < gotoPointX)
                     enemy.setFacing(32);
                  if (enemy.x > gotoPointX)
                     enemy.setFacing(4);
                  if (enemy.y < gotoPointY)
                     enemy.setFacing(64);
                  if (enemy.y > gotoPointY)
                     enemy.setFacing(2);
                  enemy.startMove();
               }
            }
            if (enemy.actions[0][0] == 2) {
               enemy.animateReset();

               // A negative direction keeps the current facing; the pause itself lasts the
               // 20-frame timer of state 2.
               dir = enemy.actions[0][2];
               GuardSprite guard = enemy;
               if (dir > 0)
                  guard.setFacing(dir);
               guard.state = 2;
               guard.timer = 20;

               guard.animateReset();
               guard.updateZone();
               guard.checkAlert();

               // The action is removed as soon as the pause starts; the next one runs once the
               // guard is idle again.
               enemy.popAction();
            }
            if (enemy.actions[0][0] == 3) {
               enemy.interact();
               enemy.popAction();
            }
         }
      }
      // Pausing: when timer reaches 1 the guard becomes idle and checks for heroes again.
      if (state == 2) {
         super.drawAt(0, 0, g, transform);
         if (timer == 1) {
            state = 0;
            updateZone();
            checkAlert();
         }
         if (indicatorKind != 0) {
            indicator.frameNumber = indicatorKind;
            indicator.setPosition(x, y);
            indicator.render(g);
         }
         timer--;
      }
      // Also runs in the same call where startMove was reached above. timer 5 to 2 scales the
      // offset by 0 to 3, then at 1 the cell changes and offsets are zeroed, so facing 32 draws at
      // shifts (0,0), (4,2), (8,4), (12,6), then (0,0) on the new cell.
      if (state == 1) {
         animateStep();
         if (timer == 1) {
            step(facing);
            updateZone();
            checkAlert();
            offsetY = 0;
            offsetX = 0;
            state = 0;
         }
         super.drawAt(offsetX * (5 - (timer)), offsetY * (5 - (timer)), g, transform);
         timer--;
      }
      // Weapon use: the weapon fires when timer hits 0, then the guard re-checks its sight.
      if (state == 3) {
         animateAction();
         if (timer == 0) {
            offsetY = 0;
            offsetX = 0;
            timer = 0;
            state = 0;
            weapon.onAction(x, y, facing);
            updateZone();
            checkAlert();
         }
         super.drawAt(0, 0, g, transform);
         timer--;
         if (indicatorKind != 0) {
            indicator.frameNumber = indicatorKind;
            indicator.setPosition(x, y);
            indicator.render(g);
         }
      }
      // Dead guards keep drawing frame 8.
      if (state == 4) {
         frameIndex = 8;
         super.drawAt(0, 0, g, transform);
      }
   }

   /**
    * Only idle guards turn; 2 and 4 use frame 4, 32 and 64 use frame 0, with 2 and 64 mirrored.
    * Unlike the base version it also checks for heroes.
    */
   final void setFacing(int dir) {
      if (state != 0)
         return;
      switch ((facing = dir)) {
      case 2:frameIndex = 4;transform = TRANS_MIRROR;break;
      case 4:frameIndex = 4;transform = TRANS_NONE;break;
      case 32:frameIndex = 0;transform = TRANS_NONE;break;
      case 64:frameIndex = 0;transform = TRANS_MIRROR;break;
      }
      updateZone();
      checkAlert();
   }

   /**
    * The offsets grow by 4 and 2 pixels per frame in paint, giving a diagonal screen path for each
    * grid direction.
    */
   final void startMove() {
      if (state == 1)
         return;
      state = 1;
      timer = 5;
      switch (facing) {
      case 2:offsetX = 4;offsetY = -2;return;
      case 4:offsetX = -4;offsetY = -2;return;
      case 32:offsetX = 4;offsetY = 2;break;
      case 64:offsetX = -4;offsetY = 2;return;
      }
   }
   private void checkAlert() {
      // Only the first hero found triggers: indicator 2 is shown and a weapon use replaces the
      // current action.
      for (cursor = 0; cursor < level.heroCount; cursor++)
         if (canHit(level.heroPieces[cursor]) &&
             !level.heroPieces[cursor].disguised &&
             !level.heroPieces[cursor].dead) {
            indicatorKind = 2;
            enqueueAction(3, 0, 0);
            break;
         }
   }

   public final void queueInteract() {
      enqueueAction(3, 0, 0);
   }

   /**
    * Picks the waypoint nearest the target by squared distance, searching from waypoint 1. A
    * strict comparison keeps the earlier one on ties, and if none is within 500 (about 22 cells)
    * waypoint 1 is used. Example: target (5,5) and waypoint 1 at (8,9) give 9 + 16 = 25, so it
    * wins unless another is nearer.
    */
   public final void routeTo(int targetX, int targetY) {
       int closestIdx = 1;
       int closestDist = 0x1f4;

       int waypointI = 2; while (waypointI < waypoints.length - 1)
       {
           int deltaX   = waypoints[waypointI] - targetX;
           int deltaY   =  waypoints[waypointI + 1] - targetY;
           int distance = deltaX * deltaX + deltaY * deltaY;

           if (closestDist > distance) {
               closestDist = distance;
               closestIdx = waypointI / 2;
           }

           waypointI += 2;
       }

       enqueueAction(1, closestIdx, 0);
   }

   public final boolean isPlayer() {
      return false;
   }

   public final void deactivate(int damage) {
      // Unlike the base class there is no cheat check and no dying delay: the guard dies at once
      // and the stage is advanced.
      health -= damage;
      if (health <= 0) {
         state = 4;
         dead = true;
         level.advanceStage();
      }
   }
}
