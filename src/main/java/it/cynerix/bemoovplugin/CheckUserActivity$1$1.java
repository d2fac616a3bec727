package it.cynerix.bemoovplugin;

class CheckUserActivity$1$1 implements Runnable {
     final CheckUserActivity$1 owner;

     CheckUserActivity$1$1(final CheckUserActivity$1 callback) {
        owner = callback;

    }

    
    /**
     * Retry posted by handleConnectionError. It repeats the user check.
     */
    @Override
    public void run() {
       owner.activity.checkUser();
    }
}
