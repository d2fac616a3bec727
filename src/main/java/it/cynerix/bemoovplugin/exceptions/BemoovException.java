package it.cynerix.bemoovplugin.exceptions;

/**
 * Questa classe rappresenta le eccezioni che possono verificarsi durante l'esecuzione di Bemoov.
 */
public class BemoovException extends RuntimeException {

    /**
     * Cretore
     * @param messaggio Messaggio associato alla eccezione.
     */
    public BemoovException(String messaggio) {
        // Unchecked, since it extends RuntimeException, so throwing methods need not declare it.
        super(messaggio);
    }
}
