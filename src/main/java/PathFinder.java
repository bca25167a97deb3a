// A* search over the tile grid; nodes are {x, y, cost, estimate, parent, total}
final class PathFinder {
   private int startX;
   private int startY;
   private int goalX;
   private int goalY;
   /**
    * Binary min-heap ordered on node[5]. Index 0 holds an empty placeholder, so the node at i has
    * children at 2i and 2i + 1.
    */
   private int[][] openList;
   /**
    * Expanded nodes in the order they were popped. A node's parent field is an index into this
    * list, so entries are never moved or removed during a search.
    */
   private int[][] closedList;
   /**
    * Nodes from the start to the goal, both included; empty when the goal is unreachable.
    */
   private int[][] path;

   public PathFinder() {
   }

   /**
    * Searches four ways from the current tile to the target tile. Each pass pops the cheapest open
    * node into closedList, refills the heap root with the last slot and sifts it down, then either
    * rebuilds the path or expands the node. If the open list runs dry, the result is empty and the
    * hero's pathActive is cleared.
    */
   public final int[][] findPath(int currentX, int currentY, int targetX, int targetY) {
      this.startX = currentX;
      this.startY = currentY;
      this.goalX = targetX;
      this.goalY = targetY;
      this.path = new int[0][];
      // binary heap, slot 0 unused
      this.openList = new int[2][];
      int startEstimate = this.heuristic(this.startX, this.startY);
      this.openList[0] = new int[0];
      this.openList[1] = new int[]{this.startX, this.startY, 0, startEstimate, 0, startEstimate};
      this.closedList = new int[0][];

      while(this.openList.length > 1) {
         this.closedList = shiftArray(this.closedList, this.closedList.length, 1);
         this.closedList[this.closedList.length - 1] = this.openList[1];
         this.openList[1] = this.openList[this.openList.length - 1];
         this.openList = shiftArray(this.openList, this.openList.length - 1, -1);
         int lastIndex = this.openList.length - 1;
         int child;

         // sift the new root down
         for(int node = 1; node << 1 <= lastIndex; node = child) {
            int left = node << 1;
            int right = left + 1;
            // Picks the smaller child. Ties go to the right child, and a missing right child
            // selects the left.
            child = right > lastIndex || this.openList[left][5] < this.openList[right][5]?left:right;
            if(this.openList[node][5] <= this.openList[child][5]) {
               break;
            }

            int[] swap = this.openList[node];
            this.openList[node] = this.openList[child];
            this.openList[child] = swap;
         }

         int current = this.closedList.length - 1;
         if(this.closedList[current][0] != this.goalX || this.closedList[current][1] != this.goalY) {
            int x = this.closedList[current][0];
            int y = this.closedList[current][1];
            int nextX = x;
            int nextY = y - 1;
            // The order of tests matters. updateOpenNode runs only for in-bounds walkable tiles;
            // when the tile is already open it may lower that node's cost, and it returns false so
            // the node is not added twice. Closed tiles are skipped.
            if(nextY >= 0 && isWalkable(nextX, nextY) && this.updateOpenNode(nextX, nextY, current) && this.notClosed(nextX, nextY)) {
               this.addOpenNode(nextX, nextY, current);
            }

            nextX = x;
            nextY = y + 1;
            TileMap.getInstance();
            if(nextY < TileMap.getCurrentLayer().rows && isWalkable(nextX, nextY) && this.updateOpenNode(nextX, nextY, current) && this.notClosed(nextX, nextY)) {
               this.addOpenNode(nextX, nextY, current);
            }

            nextX = x - 1;
            nextY = y;
            if(nextX >= 0 && isWalkable(nextX, nextY) && this.updateOpenNode(nextX, nextY, current) && this.notClosed(nextX, nextY)) {
               this.addOpenNode(nextX, nextY, current);
            }

            nextX = x + 1;
            nextY = y;
            TileMap.getInstance();
            if(nextX < TileMap.getCurrentLayer().cols && isWalkable(nextX, nextY) && this.updateOpenNode(nextX, nextY, current) && this.notClosed(nextX, nextY)) {
               this.addOpenNode(nextX, nextY, current);
            }

            continue;
         }

         // walk the parent links back to the start node
         this.path = shiftArray(this.path, 0, 1);
         this.path[this.path.length - 1] = this.closedList[this.closedList.length - 1];

         // Only the start node has cost 0, since each step adds to its parent's cost, so the walk
         // stops there and the path comes out in start-to-goal order.
         while(this.path[0][2] != 0) {
            this.path = shiftArray(this.path, 0, 1);
            this.path[0] = this.closedList[this.path[1][4]];
         }

         this.startX = this.goalX;
         this.startY = this.goalY;
         break;
      }

      // Both lists are dropped once the search ends.
      this.openList = null;
      this.closedList = null;
      if(this.path.length == 0) {
         GameCanvas.hero.pathActive = false;
      }

      return this.path;
   }

   // lowers the cost of an already open node; false if the node was open
   private final boolean updateOpenNode(int x, int y, int parent) {
      // Scans heap slots from the end down to 1.
      for(int idx = this.openList.length - 1; idx > 0; --idx) {
         if(this.openList[idx][0] == x && this.openList[idx][1] == y) {
            int cost = this.movementCost(x, y, parent);
            // Example: an open node of cost 40, reached again through a parent of cost 20, gets
            // cost 30, that parent and a new total, then moves up the heap.
            if(cost < this.openList[idx][2]) {
               this.openList[idx][2] = cost;
               this.openList[idx][4] = parent;
               this.openList[idx][5] = this.openList[idx][2] + this.openList[idx][3];
               this.siftUp(idx);
            }

            return false;
         }
      }

      return true;
   }

   private final boolean notClosed(int x, int y) {
      for(int idx = this.closedList.length - 1; idx >= 0; --idx) {
         if(this.closedList[idx][0] == x && this.closedList[idx][1] == y) {
            return false;
         }
      }

      return true;
   }

   private static boolean isWalkable(int x, int y) {
      // TileMap.isPassable takes the row first, so y comes before x.
      return TileMap.getInstance().isPassable(y, x);
   }

   private final void addOpenNode(int x, int y, int parent) {
      this.openList = shiftArray(this.openList, this.openList.length, 1);
      int cost = this.movementCost(x, y, parent);
      int estimate = this.heuristic(x, y);
      this.openList[this.openList.length - 1] = new int[]{x, y, cost, estimate, parent, cost + estimate};
      this.siftUp(this.openList.length - 1);
   }

   private final void siftUp(int idx) {
      int node = idx;

      while(node > 1) {
         int parentIdx = node >> 1;
         if(this.openList[node][5] < this.openList[parentIdx][5]) {
            int[] swap = this.openList[node];
            this.openList[node] = this.openList[parentIdx];
            this.openList[parentIdx] = swap;
            node = parentIdx;
         } else {
            return;
         }
      }

   }

   /**
    * Adds 10 to the parent's cost for a step that changes one coordinate, and 14 when both change.
    */
   private final int movementCost(int x, int y, int parent) {
      int parentX = this.closedList[parent][0];
      int parentY = this.closedList[parent][1];
      int parentCost = this.closedList[parent][2];
      return parentX - x != 0 && parentY - y != 0?parentCost + 14:parentCost + 10;
   }

   private final int heuristic(int x, int y) {
      // Manhattan distance scaled by 10: from (2, 3) to (5, 1) gives 30 + 20 = 50.
      return Math.abs(this.goalX - x) * 10 + Math.abs(this.goalY - y) * 10;
   }

   // grows (shift > 0) or shrinks (shift < 0) the array at position end
   private static int[][] shiftArray(int[][] arr, int end, int shift) {
      // Each call allocates a new array and copies, so the lists grow one slot at a time. With
      // shift 1, end = length appends a null slot and end = 0 prepends one; with shift -1, end =
      // length - 1 drops the last slot.
      int length = arr.length;
      int[][] old = arr;
      arr = new int[length + shift][];
      System.arraycopy(old, 0, arr, 0, end);
      if(shift > 0) {
         System.arraycopy(old, end, arr, end + shift, length - end);
      } else {
         System.arraycopy(old, end - shift, arr, end, length + shift - end);
      }

      return arr;
   }
}
