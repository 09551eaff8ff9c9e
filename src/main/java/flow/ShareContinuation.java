package flow;

import kotlinx.coroutines.channels.ChannelIterator;
import kotlinx.coroutines.channels.ReceiveChannel;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Saves the state of a suspended FlowKt.emitAll call: the channel (sharedFlow), its iterator
 * (config), the collector and whether the channel is consumed at the end (started).
 */
public final class ShareContinuation extends ContinuationImpl {
    public Object value;
    public int state;
    public ReceiveChannel sharedFlow;
    public boolean started;
    public FlowCollector collector;
    public ChannelIterator config;
    
    public ShareContinuation(Continuation continuation) {
        super(continuation);
    }
    
    @Override
    public final Object invokeSuspend(Object value) {
        this.value = value;
        // Set the sign bit to mark this as a resumed call
        this.state |= Integer.MIN_VALUE;
        // All arguments are null or false because emitAll reads them back from this continuation.
        return FlowKt.emitAll(null, null, false, this);
    }
}
