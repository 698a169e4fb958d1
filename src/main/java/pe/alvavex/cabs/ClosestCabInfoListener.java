/*
 * Callback that receives each newly computed nearest-cab result.
 */
package pe.alvavex.cabs;

public interface ClosestCabInfoListener {
    public void onNewClosestCabInfo(ClosestCabInfo closestCabInfo);
}
