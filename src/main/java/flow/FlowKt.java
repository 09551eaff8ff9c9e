package flow;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.Unit;
import kotlinx.coroutines.JobKt;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.channels.ChannelIterator;
import kotlinx.coroutines.channels.ChannelsKt;
import kotlinx.coroutines.channels.ReceiveChannel;
import kotlinx.coroutines.flow.internal.ChannelFlowOperatorImpl;

/**
 * Flow operators used by the flows of this package.
 */
public final class FlowKt {
    private FlowKt() {
    }

    /**
     * Fuses a following buffer into a state flow. A state flow is conflated already, so a buffer
     * of capacity 0 or 1 or the default (-2) that drops the oldest value changes nothing; nor does
     * a rendezvous (0) or optional (-3) buffer that suspends. Any other buffer runs the flow
     * through a channel of that capacity in the given context. onBufferOverflow is the ordinal of
     * BufferOverflow: 0 suspend, 1 drop oldest, 2 drop latest.
     */
    public static Flow fuse(final Flow flow, CoroutineContext context, int capacity, int onBufferOverflow) {
        if (((capacity >= 0 && capacity <= 1) || capacity == -2) && onBufferOverflow == 1) {
            return flow;
        }
        if ((capacity == 0 || capacity == -3) && onBufferOverflow == 0) {
            return flow;
        }
        final kotlinx.coroutines.flow.Flow buffered = new ChannelFlowOperatorImpl(
                (kotlinx.coroutines.flow.Flow) (collector, continuation) ->
                        flow.collect((value, c) -> collector.emit(value, c), continuation),
                context, capacity, BufferOverflow.values()[onBufferOverflow]);
        return (collector, continuation) -> buffered.collect((value, c) -> collector.emit(value, c), continuation);
    }

    /**
     * Emits every element received from channel to collector, suspending while either does. When
     * consume is set the channel is cancelled at the end, with the failure if there was one.
     */
    public static Object emitAll(FlowCollector collector, ReceiveChannel channel, boolean consume, Continuation continuation) {
        ShareContinuation frame;
        if (continuation instanceof ShareContinuation && (((ShareContinuation) continuation).state & Integer.MIN_VALUE) != 0) {
            frame = (ShareContinuation) continuation;
            frame.state -= Integer.MIN_VALUE;
        } else {
            frame = new ShareContinuation(continuation);
        }
        Object result = frame.value;
        ChannelIterator iterator;
        boolean needHasNext;
        switch (frame.state) {
            case 0:
                ResultKt.throwOnFailure(result);
                JobKt.ensureActive(frame.getContext());
                frame.collector = collector;
                frame.sharedFlow = channel;
                frame.started = consume;
                iterator = channel.iterator();
                frame.config = iterator;
                needHasNext = true;
                break;
            case 1:
                collector = frame.collector;
                channel = frame.sharedFlow;
                consume = frame.started;
                iterator = frame.config;
                needHasNext = false;
                break;
            case 2:
                collector = frame.collector;
                channel = frame.sharedFlow;
                consume = frame.started;
                iterator = frame.config;
                needHasNext = true;
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        try {
            if (frame.state != 0) {
                ResultKt.throwOnFailure(result);
            }
            while (true) {
                if (needHasNext) {
                    frame.state = 1;
                    result = iterator.hasNext(frame);
                    if (result == CoroutineSingletons.COROUTINE_SUSPENDED) {
                        return result;
                    }
                }
                needHasNext = true;
                if (!((Boolean) result)) {
                    break;
                }
                Object element = iterator.next();
                frame.state = 2;
                if (collector.emit(element, frame) == CoroutineSingletons.COROUTINE_SUSPENDED) {
                    return CoroutineSingletons.COROUTINE_SUSPENDED;
                }
            }
        } catch (Throwable error) {
            if (consume) {
                ChannelsKt.cancelConsumed(channel, error);
            }
            throw error;
        }
        if (consume) {
            ChannelsKt.cancelConsumed(channel, null);
        }
        return Unit.INSTANCE;
    }
}
