/*
 * Runs an arbitrary Redis command, given by name and argument list, through a pipeline and decodes
 * its reply with a builder chosen per command. execute resolves the name to a Jedis
 * Protocol.Command and turns every argument into a string. It then picks a builder from the static
 * BUILDERS table, with CONFIG handled apart, and hands a CommandObject to the pipeline. What comes
 * back is a supplier for the decoded reply. The table is built once at class load and cannot be
 * changed afterwards. The required-args constructor rejects a null command or argument list, but
 * the no-args constructor leaves both null until they are set.
 */
package com.redis.rdi.commands;

import com.redis.rdi.clients.redis.PipelineClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.experimental.SuperBuilder;

import redis.clients.jedis.Builder;
import redis.clients.jedis.BuilderFactory;
import redis.clients.jedis.CommandArguments;
import redis.clients.jedis.CommandObject;
import redis.clients.jedis.Protocol;

/**
 * Object representing a generic Redis command.
 */
@SuperBuilder
@NoArgsConstructor
@RequiredArgsConstructor
@Data
public class GenericCommand extends AbstractCommand<Object> {

	/**
	 * The Redis command to be executed.
	 */
	@NonNull
	private String command;

	/**
	 * The arguments for the Redis command.
	 */
	@NonNull
	private List<Object> arguments;

	/**
	 * A map to store the response builders for each Redis command.
	 * Commands not listed here fall back to the raw object builder.
	 */
	private static final Map<Protocol.Command, Builder<?>> BUILDERS = initializeBuilders();

	
	/**
	 * The reply is only read when the caller invokes the returned supplier.
	 */
	@Override
	public Supplier<Object> execute(PipelineClient pipeline) {
		
        // Upper-casing lets "get" resolve to GET. A name with no matching enum constant throws
        // IllegalArgumentException before anything is queued.
        Protocol.Command cmd = Protocol.Command.valueOf(command.toUpperCase());
        
        // Each argument goes through toString, so the Integer 10 is sent as "10". A null element
        // throws NullPointerException.
        String[] args = arguments.stream().map(arg -> arg.toString()).toArray(String[]::new);
   
        // Arguments are appended after the command name in list order, so the list holds only what
        // follows the command.
        CommandArguments cmdArgs = new CommandArguments(cmd).addObjects((Object[]) args);
      
        // Builders are chosen by command name, except that CONFIG subcommands other than GET
        // (SET, RESETSTAT, ...) reply with a status; unlisted commands return the undecoded reply.
        Builder<?> builder = cmd == Protocol.Command.CONFIG && !(args.length > 0 && "GET".equalsIgnoreCase(args[0]))
                ? BuilderFactory.STRING : BUILDERS.getOrDefault(cmd, BuilderFactory.RAW_OBJECT);
        
        // The CommandObject pairs the wire arguments with the builder, and the pipeline uses that
        // builder to decode the reply.
        Supplier<?> response = pipeline.executeCommand(new CommandObject<>(cmdArgs, builder));
        
        // The lambda adapts Supplier<?> to the declared Supplier<Object>, which the wildcard type
        // cannot be assigned to directly. It also defers get until the caller asks.
        return () -> response.get();
        
	}

	
	@Override
	public String toString() {
	    // The command is printed as given, not upper-cased: command "hset" with arguments [k, f,
	    // 1] gives "hset k f 1".
	    String args = String.join(
	            " ", 
	            arguments.stream().map(Object::toString).toArray(String[]::new)
	    );
	    // With an empty argument list the result keeps a trailing space, as in "PING ".
	    return command + " " + args;
	}
	
    /**
     * Fills a map of command to reply decoder. Each put replaces any earlier entry for the same
     * command, so every command has one decoder.
     */
    private static Map<Protocol.Command, Builder<?>> initializeBuilders() {

		Map<Protocol.Command, Builder<?>> builders = new HashMap<>();

        // Key commands

		builders.put(Protocol.Command.EXISTS, BuilderFactory.LONG);
		builders.put(Protocol.Command.TYPE, BuilderFactory.STRING);
		builders.put(Protocol.Command.TTL, BuilderFactory.LONG);
		builders.put(Protocol.Command.PTTL, BuilderFactory.LONG);
		builders.put(Protocol.Command.EXPIRETIME, BuilderFactory.LONG);
		builders.put(Protocol.Command.PEXPIRETIME, BuilderFactory.LONG);
		builders.put(Protocol.Command.DUMP, BuilderFactory.BINARY);

        // Server commands
		
		builders.put(Protocol.Command.DBSIZE, BuilderFactory.LONG);
        builders.put(Protocol.Command.KEYS, BuilderFactory.STRING_SET);
        builders.put(Protocol.Command.RANDOMKEY, BuilderFactory.STRING);

        // String commands
        
    	builders.put(Protocol.Command.GET, BuilderFactory.STRING);
    	// GETBIT's integer reply of 0 or 1 is decoded as a Boolean.
    	builders.put(Protocol.Command.GETBIT, BuilderFactory.BOOLEAN);
    	builders.put(Protocol.Command.GETRANGE, BuilderFactory.STRING);
    	builders.put(Protocol.Command.MGET, BuilderFactory.STRING_LIST);
    	builders.put(Protocol.Command.STRLEN, BuilderFactory.LONG);
    	builders.put(Protocol.Command.BITCOUNT, BuilderFactory.LONG);
    	builders.put(Protocol.Command.BITPOS, BuilderFactory.LONG);

        
        // Hash commands
        
        builders.put(Protocol.Command.HGET, BuilderFactory.STRING);
        builders.put(Protocol.Command.HGETALL, BuilderFactory.STRING_MAP);
        builders.put(Protocol.Command.HVALS, BuilderFactory.STRING_LIST);
        builders.put(Protocol.Command.HKEYS, BuilderFactory.STRING_LIST);
        builders.put(Protocol.Command.HLEN, BuilderFactory.LONG);
        builders.put(Protocol.Command.HEXISTS, BuilderFactory.BOOLEAN);
        builders.put(Protocol.Command.HMGET, BuilderFactory.STRING_LIST);
        builders.put(Protocol.Command.HSTRLEN, BuilderFactory.LONG);

        // List commands
        
        builders.put(Protocol.Command.LLEN, BuilderFactory.LONG);
        builders.put(Protocol.Command.LRANGE, BuilderFactory.STRING_LIST);
        builders.put(Protocol.Command.LINDEX, BuilderFactory.STRING);
        builders.put(Protocol.Command.LPOS, BuilderFactory.LONG);

        // Set commands
        
        builders.put(Protocol.Command.SCARD, BuilderFactory.LONG);
        builders.put(Protocol.Command.SISMEMBER, BuilderFactory.BOOLEAN);
        builders.put(Protocol.Command.SMEMBERS, BuilderFactory.STRING_SET);
        builders.put(Protocol.Command.SRANDMEMBER, BuilderFactory.STRING);
        // SMISMEMBER replies with one flag per member asked about, decoded as a list of Booleans
        // in the same order.
        builders.put(Protocol.Command.SMISMEMBER, BuilderFactory.BOOLEAN_LIST);

        // Sorted set commands
        
        builders.put(Protocol.Command.ZCARD, BuilderFactory.LONG);
        builders.put(Protocol.Command.ZSCORE, BuilderFactory.DOUBLE);
        builders.put(Protocol.Command.ZRANK, BuilderFactory.LONG);
        builders.put(Protocol.Command.ZREVRANK, BuilderFactory.LONG);
        builders.put(Protocol.Command.ZRANGE, BuilderFactory.STRING_LIST);
        builders.put(Protocol.Command.ZREVRANGE, BuilderFactory.STRING_LIST);
        builders.put(Protocol.Command.ZRANGEBYSCORE, BuilderFactory.STRING_LIST);
        builders.put(Protocol.Command.ZREVRANGEBYSCORE, BuilderFactory.STRING_LIST);
        builders.put(Protocol.Command.ZCOUNT, BuilderFactory.LONG);
        builders.put(Protocol.Command.ZLEXCOUNT, BuilderFactory.LONG);
        builders.put(Protocol.Command.ZRANGEBYLEX, BuilderFactory.STRING_LIST);
        builders.put(Protocol.Command.ZREVRANGEBYLEX, BuilderFactory.STRING_LIST);
        builders.put(Protocol.Command.ZMSCORE, BuilderFactory.DOUBLE_LIST);

        // Stream commands
        
        builders.put(Protocol.Command.XLEN, BuilderFactory.LONG);
        builders.put(Protocol.Command.XRANGE, BuilderFactory.STREAM_ENTRY_LIST);
        builders.put(Protocol.Command.XREVRANGE, BuilderFactory.STREAM_ENTRY_LIST);
        builders.put(Protocol.Command.XREAD, BuilderFactory.STREAM_READ_RESPONSE);
        builders.put(Protocol.Command.XPENDING, BuilderFactory.STREAM_PENDING_SUMMARY);

        // Connection commands
        
    	builders.put(Protocol.Command.INFO, BuilderFactory.STRING);
        builders.put(Protocol.Command.PING, BuilderFactory.STRING);
        builders.put(Protocol.Command.TIME, BuilderFactory.STRING_LIST);
        builders.put(Protocol.Command.LASTSAVE, BuilderFactory.LONG);
        // This map decoder only applies to CONFIG GET. execute overrides it with STRING for other
        // subcommands, so CONFIG SET gets a status string while CONFIG GET maxmemory gets a
        // name-to-value map.
        builders.put(Protocol.Command.CONFIG, BuilderFactory.STRING_MAP);

        // Scan commands
        
        builders.put(Protocol.Command.SCAN, BuilderFactory.SCAN_RESPONSE);
        builders.put(Protocol.Command.HSCAN, BuilderFactory.SCAN_RESPONSE);
        builders.put(Protocol.Command.SSCAN, BuilderFactory.SCAN_RESPONSE);
        builders.put(Protocol.Command.ZSCAN, BuilderFactory.SCAN_RESPONSE);

        // Map.copyOf yields an unmodifiable map that rejects null keys and values, so BUILDERS
        // cannot be altered after initialization.
        return Map.copyOf(builders);
    }

}
