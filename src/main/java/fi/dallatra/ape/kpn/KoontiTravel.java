/*
 * Plain record of one travel: its stop time, koontiKuittiKey and amount.
 */
package fi.dallatra.ape.kpn;

public class KoontiTravel {
    String stopTime;
    String koontiKuittiKey;
    double amount;
}
