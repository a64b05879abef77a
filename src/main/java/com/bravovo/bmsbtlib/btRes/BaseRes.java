/*
 * Base class for the result holders. It supplies checkTimeout, which keeps a consecutive-ERROR
 * count per method name in a static list shared by every subclass and instance, and reports a
 * timeout once a count passes the limit.
 */
package com.bravovo.bmsbtlib.btRes;

import java.util.ArrayList;
import java.util.List;

public class BaseRes {

    public enum ResState {
        OK, ERROR
    }

    /**
     * Finds the entry for methodName by linear search, or adds one. OK resets its count to 0 and
     * ERROR adds 1. Six ERRORs in a row give counts 1 to 6, and true is returned only at the
     * sixth. A null state leaves the count unchanged.
     */
    boolean checkTimeout(String methodName, ResState resState) {
        for (Timeout timeout :
                methodTimeout) {
            if (timeout.getMethodName().equals(methodName)) {

                if (resState == ResState.OK) {
                    timeout.setTimeout(false);

                } else {

                    if (resState == ResState.ERROR) {
                        timeout.setTimeout(true);
                    }
                }
                return timeout.getTimeout();
            }
        }

        Timeout timeout = new Timeout(methodName);
        if (resState == ResState.OK) {
            timeout.setTimeout(false);

        } else {

            if (resState == ResState.ERROR) {
                timeout.setTimeout(true);
            }
        }

        methodTimeout.add(timeout);

        return timeout.getTimeout();
    }


    /**
     * Entries are added per new name and never removed.
     */
    private static List<Timeout> methodTimeout = new ArrayList<>();


    private static class Timeout {
        private String _methodName;
        /**
         * A count strictly above this value is a timeout.
         */
        private int _MAX_TIMEOUT = 5;
        private int _timeoutCount;

        //默认的构造函数不允许使用
        private Timeout() {

        }

        public Timeout(String _methodName) {
            this._methodName = _methodName;
        }

        public String getMethodName() {
            return _methodName;
        }

        public void setTimeout(boolean timeoutFlag) {

            if (timeoutFlag) {
                _timeoutCount++;
            } else {
                _timeoutCount = 0;
            }

        }

        public boolean getTimeout() {
            if (_timeoutCount > _MAX_TIMEOUT) {
                return true;
            }
            return false;
        }

    }
}
