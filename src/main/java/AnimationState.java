/**
 * Holds one playback position over a CartoonSheet: a frame, a tick counter and a part index;
 * restartAt jumps to a frame and zeroes the other two.
 */
public final class AnimationState
{
  public CartoonSheet sheet;
  public int frame;
  public int tickCount;
  public int partIndex;

  public AnimationState(CartoonSheet sheet)
  {
    this.sheet = sheet;
  }

  public final void restartAt(int frame)
  {
	tickCount = 0;
    this.frame = frame;
    partIndex = 0;
  }
}
