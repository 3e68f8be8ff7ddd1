/*
 * Models a blast on the grid. detonate passes damage to heroes and monsters overlapping a 3 by 3
 * area, then makes each guard whose blast-hearing square overlaps the blast look toward it and
 * route there. paint then shows one frame per call, and on the last active call it damages
 * overlapping items and objects and calls advanceStage.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Explosion extends Sprite
{
   private int damage;
   private boolean active;
   private int index;
   private StageMap level;
   private int timer;
   private static int[][] frameData = {
      {0, 62, 26, 20, 13, 15},
      {0, 62, 26, 20, 13, 15},
      {0, 33, 32, 30, 16, 25},
      {0, 0, 36, 33, 18, 28},
      {37, 0, 39, 36, 20, 30},
      {32, 36, 44, 46, 22, 36},
      {32, 36, 44, 46, 22, 36},
   };

   public Explosion(Image sourceImage, StageMap stageMap) {
      damage = 500;
      super.init(0, 0, 1, sourceImage, frameData);
      level = stageMap;
   }

   final void detonate() {
      active = true;
      timer = 6;

      index = 0;
      // Every hero and monster in range is passed the full 500 damage.
      while (index < level.heroCount) {
         if (level.heroPieces[index].overlapsRect(x + 1, y + 1, 3, 3))
            level.heroPieces[index].deactivate(damage);

         index++;
      }
      index = 0;
      while (index < level.monsterCount) {
         if (level.monsters[index].overlapsRect(x + 1, y + 1, 3, 3))
            level.monsters[index].deactivate(damage);

         index++;
      }

      for (index = 0; index < level.monsterCount; index++) {
         GuardSprite enemy = level.monsters[index];
         if (overlapsRect(enemy.x + enemy.blastHearingRadius, enemy.y + enemy.blastHearingRadius, (enemy.blastHearingRadius << 1) + 1, (enemy.blastHearingRadius << 1) + 1)) {
            enemy.indicatorKind = 1;
            // Each blast adds 10 wait ticks, capped at 50, so a guard keeps looking around longer
            // after repeated blasts.
            enemy.waitTicks += 10;
            if (enemy.waitTicks > 50)
               enemy.waitTicks = 50;
            // The two facings let the guard alternate between looking along x and along y toward
            // the blast.
            enemy.idleFacings[0] = x > enemy.x ? 32 : 4;
            enemy.idleFacings[1] = y > enemy.y ? 64 : 2;
            enemy.routeTo(x, y);
         }
      }
   }

   final void paint(Graphics g) {
      if (!active)
         return;
         // timer runs from 6 down to 1, so the frames shown are 0 through 5.
         frameIndex = 6 - timer;
      // After this final frame active is cleared, so later calls draw nothing until the next
      // detonate.
      if (timer == 1) {
         active = false;
         index = 0;
         while (index < level.itemCount) {
            if (level.items[index].collidesWith(this))
               level.items[index].deactivate(damage);
            index++;
         }
         index = 0;
         while (index < level.objectCount) {
            if (level.objects[index].collidesWith(this))
               level.objects[index].deactivate(damage);
            index++;
         }
         level.advanceStage();
      }
      timer--;
         super.drawAt(0, 0, g, 0);
   }
}
