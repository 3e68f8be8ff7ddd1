/*
 * Grid character shared by heroes and, through GuardSprite, guards. paint runs a per-frame state
 * machine: 0 idle, 1 a five-frame move that commits the step at its end, 3 an action that fires
 * the weapon, and 4 dying, which sets gameOver when its timer runs out. Sight uses a 3 by 3 zone
 * ahead of the facing, refreshed by updateZone, with canHit testing for objects and items in
 * between; hasClearLine scans a straight row or column. After each undisguised step, guards that
 * see the hero queue an attack, and unalerted guards that hear it turn and route toward it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import static javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
import static javax.microedition.lcdui.game.Sprite.TRANS_NONE;

public class PlayerSprite extends Sprite
{
   public HeroSprite weapon;
   public BobbingSprite indicator;
   /**
    * Direction codes 2, 4, 32 and 64; step moves them to y-1, x-1, x+1 and y+1.
    */
   int facing;
   int state;
   boolean disguised;
   /**
    * Scratch index shared by the animation helpers, paint, startMove, canHit and hasClearLine, so
    * none of them may call another on the same object while looping.
    */
   private int index;
   StageMap level;
   /**
    * Frames left in the current state.
    */
   public int timer;
   /**
    * Pixel shift per frame step while moving; paint multiplies it by the frames already elapsed.
    */
   public int offsetX;
   public int offsetY;
   /**
    * Top-left cell of the 3 by 3 sight zone.
    */
   private int zoneX;
   private int zoneY;
   public int health;
   public int row;
   int[][] frameData;
   int transform;
   public int indicatorKind;

   public PlayerSprite(StageMap level, Image sourceImage, int rowIndex, int posX, int posY) {
      facing = 32;
      health = 100;
      indicatorKind = 0;
      frameData = new int[9][6];
      index = 0;
      // Nine 18 by 24 frames are cut left to right from row rowIndex, each anchored at (9, 23);
      // row 2 frame 3, for example, starts at pixel (54, 48).
      while (index < 9) {
         frameData[index][0] = index*18;
         frameData[index][1] = rowIndex*24;
         frameData[index][2] = 18;
         frameData[index][3] = 24;
         frameData[index][4] = 9;
         frameData[index][5] = 23;
         index++;
      }
      super.init(posX, posY, 1, sourceImage, frameData);
      state = 0;
      this.level = level;
      timer = 0;
      offsetX = 0;
      offsetY = 0;
      row = rowIndex;
      transform = TRANS_NONE;
   }

   /**
    * Frames 0-3 serve facings 32 and 64, and frames 4-7 serve 2 and 4: walking toggles 0/1 or 4/5,
    * and frame 8 is left as is. frameIndex / 9 is 0 for these nine frames, so only the new index
    * remains.
    */
   protected final void animateStep() {
      index = frameIndex % 9;
      switch (index) {
      case 0:index = 1;break;
      case 1:index = 0;break;
      case 2:index = 0;break;
      case 3:index = 0;break;
      case 4:index = 5;break;
      case 5:index = 4;break;
      case 6:index = 4;break;
      case 7:index = 4;break;
      }
      frameIndex = frameIndex/9 + index;
   }

   protected final void animateReset() {
      // Returns to standing frame 0 or 4 of the current set; frame 8 is kept.
      index = frameIndex % 9;
      if (index < 4)
         index = 0;
      else
         if (index < 8)
            index = 4;
      frameIndex = frameIndex/9 + index;
   }

   protected final void animateAction() {
      // Action frames toggle 2/3 or 6/7.
      index = frameIndex % 9;
      switch (index) {
      case 0:index = 2;break;
      case 1:index = 2;break;
      case 2:index = 3;break;
      case 3:index = 2;break;
      case 4:index = 6;break;
      case 5:index = 6;break;
      case 6:index = 7;break;
      case 7:index = 6;break;
      }
      frameIndex = frameIndex/9 + index;
   }

   public void paint(Graphics g) {
      // Invisible characters skip drawing, and their timers stop.
      if (!visible)
         return;
      switch (state) {
      case 0:
         animateReset();
         super.drawAt(0, 0, g, transform);
         if (indicatorKind != 0) {
            indicator.frameNumber = indicatorKind;
            indicator.setPosition(x, y);
            indicator.render(g);
         }
         break;
      // Dying: frame 8 is shown for the 30 frames set by deactivate, then dead and gameOver are
      // set.
      case 4:
         frameIndex = 8;
         super.drawAt(offsetX, offsetY, g, transform);
         if (timer == 0) {
            dead = true;
            level.gameOver = true;
         }
         else
            timer--;
         break;
      case 1:
         animateStep();
         // On the fifth frame the move is committed: the cell changes, and if the hero is not
         // disguised every guard is checked for sight and hearing.
         if (timer == 1) {
            step(facing);
            updateZone();

            GuardSprite enemy;
            if (!disguised) {
               index = 0;
               while (index < level.monsterCount) {
                  // A guard that sees the hero queues an attack; otherwise its indicator is
                  // cleared, though the hearing test below may set it again.
                  if (level.monsters[index].canHit(this))
                     level.monsters[index].queueInteract();
                  else
                     level.monsters[index].indicatorKind = 0;

                  enemy = level.monsters[index];
                  // The hearing area is a square of side 2r + 1 passed to overlapsRect, so radius
                  // 3 gives 7 by 7 cells; each hit adds 10 wait ticks, up to 50.
                  if (!enemy.alerted &&
                      overlapsRect(enemy.x + enemy.hearingRadius, enemy.y + enemy.hearingRadius, (enemy.hearingRadius << 1) + 1, (enemy.hearingRadius << 1) + 1)) {
                     enemy.indicatorKind = 1;
                     enemy.waitTicks += 10;
                     if (enemy.waitTicks > 50)
                        enemy.waitTicks = 50;
                     enemy.idleFacings[0] = x > enemy.x ? 32 : 4;
                     enemy.idleFacings[1] = y > enemy.y ? 64 : 2;
                     enemy.routeTo(x, y);
                  }

                  index++;
               }
            }

            offsetY = 0;
            offsetX = 0;
            state = 0;
            // The stage advances after every completed hero step, disguised or not.
            level.advanceStage();
         }

         // Same interpolation as in GuardSprite: shifts of 0, 1, 2 and 3 offsets, then the new
         // cell.
         super.drawAt(offsetX * (5 - (timer)), offsetY * (5 - (timer)), g, transform);
         timer--;
         break;
      case 3:
         animateAction();
         // interact sets timer 10, so the weapon fires on the eleventh call in this state.
         if (timer == 0) {
            offsetY = 0;
            offsetX = 0;
            timer = 0;
            state = 0;
            weapon.onAction(x, y, facing);
         }

         super.drawAt(0, 0, g, transform);
         timer--;
         if (indicatorKind != 0) {
            indicator.frameNumber = indicatorKind;
            indicator.setPosition(x, y);
            indicator.render(g);
         }

         break;
      }
   }

   /**
    * Only idle characters turn; 32 and 64 use frame 0, 2 and 4 use frame 4, with 2 and 64
    * mirrored.
    */
   void setFacing(int dir) {
      if (state != 0)
         return;
      switch ((facing = dir)) {
      case 2:frameIndex = 4;transform = TRANS_MIRROR;break;
      case 4:frameIndex = 4;transform = TRANS_NONE;break;
      case 32:frameIndex = 0;transform = TRANS_NONE;break;
      case 64:frameIndex = 0;transform = TRANS_MIRROR;break;
      }
      updateZone();
   }

   void startMove() {
      if (state == 1)
         return;
      state = 1;
      timer = 5;
      switch (facing) {
      case 2:offsetX =  4;offsetY = -2;break;
      case 4:offsetX = -4;offsetY = -2;break;
      case 32:offsetX =  4;offsetY =  2;break;
      case 64:offsetX = -4;offsetY =  2;break;
      }
      // Moving while disguised calms every guard: alerts and indicators are cleared.
      if (disguised)
         for (index = 0; index < level.monsters.length; index++) {
            level.monsters[index].alerted = false;
            level.monsters[index].indicatorKind = 0;
         }
   }

   final void step(int dir) {
      switch (dir) {
      case 2:  y--;break;
      case 4:  x--;break;
      case 32: x++;break;
      case 64: y++;break;
      }

      // depthKey follows x + y after every step.
      depthKey = x + y;
   }

   final void interact() {
      // Only idle characters act, and only when weapon.onPress accepts the cell.
      if (state != 0)
         return;
      if (!weapon.onPress(x, y))
         return;
      state = 3;
      timer = 10;
   }

   final void updateZone() {
      // Worked: facing 32 at (10,5) gives a zone of x 11 to 13 and y 4 to 6, the three cells ahead
      // widened by one on each side; any other facing value leaves the zone unchanged.
      if (facing == 2) {
         zoneX = x - 1;
         zoneY = y - 3;
      }
      if (facing == 64) {
         zoneX = x - 1;
         zoneY = y + 1;
      }
      if (facing == 4) {
         zoneX = x - 3;
         zoneY = y - 1;
      }
      if (facing == 32) {
         zoneX = x + 1;
         zoneY = y - 1;
      }
   }

   public final boolean canHit(Sprite target) {
      if (!target.visible)
         return false;
      if (target.x < zoneX) return false;
      if (target.x > zoneX + 2) return false;
      if (target.y < zoneY) return false;
      if (target.y > zoneY + 2) return false;
      // Targets on an exact diagonal pass without a blocking test.
      if (abs(x - target.x) == abs(y - target.y))
         return true;
      // p holds the two cells between viewer and target: the adjacent cell ahead and one two cells
      // ahead, aligned with the target. Example: facing 32 at (10,5) with target (12,4) gives
      // (11,5) and (12,4).
      int[][] p = {new int[2], new int[2]};
      if (facing == 2) {
         p[0][0] = x;
         p[0][1] = y - 1;
         p[1][1] = y - 2;
         p[1][0] = target.x;
      }
      else if (facing == 64) {
         p[0][0] = x;
         p[0][1] = y + 1;
         p[1][1] = y + 2;
         p[1][0] = target.x;
      }
      else if (facing == 4) {
         p[0][0] = x - 1;
         p[0][1] = y;
         p[1][0] = x - 2;
         p[1][1] = target.y;
      }
      else if (facing == 32) {
         p[0][0] = x + 1;
         p[0][1] = y;
         p[1][0] = x + 2;
         p[1][1] = target.y;
      }
      // The target itself and passable objects do not block; every item does.
      for (index = 0; index < level.objectCount; index++)
         if (!(level.objects[index] == target || level.objects[index].passable)) {
            if (level.objects[index].overlapsRect(p[0][0], p[0][1], 1, 1))
               return false;
            if (level.objects[index].overlapsRect(p[1][0], p[1][1], 1, 1))
               return false;
         }
      for (index = 0; index < level.itemCount; index++) {
         if (level.items[index].overlapsRect(p[0][0], p[0][1], 1, 1))
            return false;
         if (level.items[index].overlapsRect(p[1][0], p[1][1], 1, 1))
            return false;
      }
      return true;
   }

   public final boolean hasClearLine(GuardSprite enemy) {
      if (enemy.dead)
         return false;
      // Only a target in the same column (facing 2 or 64) or row (4 or 32) counts, and an
      // unalerted guard closer than 4 cells is rejected.
      if (facing == 2 || facing == 64) {
         if (this.x != enemy.x)
            return false;
         if (abs(this.y - enemy.y) < 4 && !enemy.alerted)
            return false;
      }
      if (facing == 4 || facing == 32) {
         if (this.y != enemy.y)
            return false;
         if (abs(this.x - enemy.x) < 4 && !enemy.alerted)
            return false;
      }
      // The scan steps one cell in the facing direction on each pass. A blocking object or any
      // item there returns false, reaching the guard's coordinate returns true, and reaching 0 or
      // level.size ends the scan with false.
      int dir = 1;
      if (facing == 2 || facing == 4)
         dir = -1;
      if (facing == 2 || facing == 64) {
         // This local named level hides the field, which is why the map is reached as this.level
         // inside the loop.
         int level = this.y;
         do {
            if (level == 0 || level == this.level.size)
               break;
            level = level + dir;
            for (index = 0; index < this.level.heroCount; index++)
               if (this.level.objects[index].overlapsRect(this.x, level, 1, 1) &&
                   !this.level.objects[index].passable)
                  return false;

            for (index = 0; index < this.level.itemCount; index++)
               if (this.level.items[index].overlapsRect(this.x, level, 1, 1))
                  return false;

            if (level == enemy.y)
               return true;

         } while (true);
      }
      if (facing == 4 || facing == 32) {
         int level = this.x;
         do {
            if (level == 0 || level == this.level.size)
               break;
            level = level + dir;
            for (index = 0; index < this.level.heroCount; index++)
               if (this.level.objects[index].overlapsRect(level, this.y, 1, 1) &&
                   !this.level.objects[index].passable)
                  return false;

            for (index = 0; index < this.level.itemCount; index++)
               if (this.level.items[index].overlapsRect(level, this.y, 1, 1))
                  return false;

            if (level == enemy.x)
               return true;

         } while (true);
         return false;
      }
      return false;
   }

   private static int abs(int arg0) {
      if (arg0 > 0)
         return arg0;
      return -arg0;
   }

   public void deactivate(int damage) {
      // Damage is ignored once dying, and with level.cheat set no health is lost; at zero or below
      // a 30-frame dying state starts.
      if (state == 4)
         return;
      if (!level.cheat)
         health -= damage;
      if (health <= 0) {
         state = 4;
         timer = 30;
      }
   }

   public boolean isPlayer() {
      return true;
   }
}
