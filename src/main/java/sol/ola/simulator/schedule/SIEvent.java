/*
 * Marker for events tied to an SI card; it declares no methods.
 */
package sol.ola.simulator.schedule;

public interface SIEvent  {
}
