package beldetia.marvin.util;

/**
 * An object that answers commands given by name.
 *
 */
public interface CallbackIface {

    /**
     * Performs the named command.
     * @param command the name of the command
     * @param arg the argument of the command, or null
     * @return the answer of the command, or null
     */
    Object callback(String command, Object arg);
}
