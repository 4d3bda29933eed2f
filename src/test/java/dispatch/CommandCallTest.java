/*
 * Checks Command.Call: made with only a name it has no type and no args, and setArgs stores the
 * array and makes the type CallType.Function while the name stays.
 */
package dispatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import routing.CallType;

public class CommandCallTest
{
    @Test
    public void callKeepsItsNameAndTurnsIntoAFunctionWhenGivenArgs()
    {
        Command.Call call = new Command.Call(null, "open");
        assertEquals("open", call.getName());
        assertNull(call.getType());
        assertNull(call.getArgs());

        Object[] args = {"door", 2};
        call.setArgs(args);
        assertEquals(CallType.Function, call.getType());
        assertArrayEquals(args, call.getArgs());
        assertEquals("open", call.getName());
    }
}
