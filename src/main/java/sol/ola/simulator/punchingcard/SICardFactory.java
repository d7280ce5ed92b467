/*
 * Chooses the card layout by number: numbers below 500000 get SICard5, and every larger number
 * gets SICard6.
 */
package sol.ola.simulator.punchingcard;

public class SICardFactory {

    public static SICard GetSICard(int cardNumber) throws Exception {

    	if (cardNumber < 500000) {
    		return new SICard5(cardNumber);
    	} else if (cardNumber < 1000000) {
    		return new SICard6(cardNumber);
    	} else  {
    		return new SICard6(cardNumber);
    	}
    }
}
