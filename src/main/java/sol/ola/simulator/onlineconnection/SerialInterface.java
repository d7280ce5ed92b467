/*
 * An empty marker interface that declares no methods and no constants.
 */
package sol.ola.simulator.onlineconnection;

public interface SerialInterface {

}
