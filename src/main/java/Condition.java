/**
 * Holds one stage objective as a type code and three integer arguments; check() tests it against
 * the StageMap and latches met to true once it holds, with no code here to clear it.
 */
public final class Condition {
   public int type;
   public int args[] = new int[3];
   public boolean met;
   public StageMap level;
   public String label;
   public BobbingSprite overlay;

   public Condition(StageMap stageMap, int conditionType, int arg[], BitmapFont font, String description) {
      type = conditionType;
      args[0] = arg[0];
      args[1] = arg[1];
      args[2] = arg[2];
      met = false;
      label = description;
      level = stageMap;
   }

   public final void check() {
      // Types: 1 monster args[0] dead, 2 object args[0] hidden, 3 item args[0] hidden, 4 hero
      // args[0] on cell (args[1], args[2]), 5 hero args[0] disguised while monster args[1] is
      // hidden; other codes change nothing.
      switch (type) {
      case 1:
         if (level.monsters[args[0]].dead)
            met = true;
         break;
      case 2:
         if (!level.objects[args[0]].visible)
            met = true;
         break;
      case 3:
         if (!level.items[args[0]].visible)
            met = true;
         break;
      case 4:
         if (level.heroPieces[args[0]].x == args[1] &&
             level.heroPieces[args[0]].y == args[2])
            met = true;
         break;
      case 5:
         if (!level.monsters[args[1]].visible &&
             level.heroPieces[args[0]].disguised)
            met = true;
      }
   }
}
