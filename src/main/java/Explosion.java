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
         Explosion blast = this;
         GuardSprite enemySave = enemy;
         if (blast.overlapsRect(enemySave.x + enemySave.blastHearingRadius, enemySave.y + enemySave.blastHearingRadius, (enemySave.blastHearingRadius << 1) + 1, (enemySave.blastHearingRadius << 1) + 1)) {
            enemySave.indicatorKind = 1;
            enemySave.waitTicks += 10;
            if (enemySave.waitTicks > 50)
               enemySave.waitTicks = 50;
            enemySave.idleFacings[0] = blast.x > enemySave.x ? 32 : 4;
            enemySave.idleFacings[1] = blast.y > enemySave.y ? 64 : 2;
            enemySave.routeTo(blast.x, blast.y);
         }
      }
   }

   final void paint(Graphics g) {
      if (!active)
         return;
         frameIndex = 6 - timer;
      if (timer == 1) {
         Explosion blast = this;
         active = false;
         blast.index = 0;
         while (blast.index < blast.level.itemCount) {
            if (blast.level.items[blast.index].collidesWith(blast))
               blast.level.items[blast.index].deactivate(blast.damage);
            blast.index++;
         }
         blast.index = 0;
         while (blast.index < blast.level.objectCount) {
            if (blast.level.objects[blast.index].collidesWith(blast))
               blast.level.objects[blast.index].deactivate(blast.damage);
            blast.index++;
         }
         blast.level.advanceStage();
      }
      timer--;
         super.drawAt(0, 0, g, 0);
   }
}
