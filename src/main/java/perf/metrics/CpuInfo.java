/*
 * Plain holder for one CPU's maximum, current and minimum frequency and a name; each number stays
 * 0 until set, and the name has a setter but no getter.
 */
package perf.metrics;

public class CpuInfo
{
  private int maxFreq;
  private int curFreq;
  private int minFreq;
  private String name;

  public int getMaxFreq()
  {
    return maxFreq;
  }

  public int getCurFreq()
  {
    return curFreq;
  }

  public int getMinFreq()
  {
    return minFreq;
  }

  public void setMaxFreq(int maxFreq)
  {
    this.maxFreq = maxFreq;
  }

  public void setCurFreq(int curFreq) {
    this.curFreq = curFreq;
  }

  public void setMinFreq(int minFreq) {
    this.minFreq = minFreq;
  }

  public void setName(String name) {
    this.name = name; }
}
