/*
 * Registers Jersey's Jackson support, a shared ObjectMapper, a Basic authentication filter and one
 * resource class. Every request first passes the filter, which aborts it with 401 unless the
 * credentials match a user. The resource methods turn query parameters into calls on the facade
 * from FacadeRegistry, filling in defaults where a parameter is missing. The facade's result
 * objects are then written as JSON by the resolved mapper, which writes tree nodes with their
 * children and drops their parent link.
 */
package com.torrenex.webapi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.torrenex.agent.config.recording.TorrenexProbe;
import com.torrenex.agent.tree.AggregateNode;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.vmdata.TelemetryInterval;
import com.torrenex.shared.result.EndUserResult;
import com.torrenex.shared.result.GroupDataResult;
import com.torrenex.shared.result.ProbeTreeResult;
import com.torrenex.shared.result.TelemetryResult;
import com.torrenex.shared.result.TransactionTreeResult;
import com.torrenex.shared.result.VmDataResult;
import com.torrenex.webapi.error.ApiException;
import com.torrenex.webapi.model.TelemetryDescriptor;
import com.torrenex.webapi.model.VmGroupInfo;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Priority;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Priorities;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

import org.glassfish.jersey.jackson.JacksonFeature;

/**
 * The JAX-RS application of the REST API, served on /api or the API port. Jersey creates it, so
 * the resources reach the server through {@link FacadeRegistry#getInstance()}. Every call needs
 * HTTP Basic authentication with a user's login name and cleartext password; results are JSON.
 * Times are epoch milliseconds and default to now.
 */
public class RestApplication extends Application {

    @Override
    public Set<Class<?>> getClasses() {
        // Jersey instantiates these classes itself, so none of them may rely on constructor
        // arguments.
        Set<Class<?>> classes = new HashSet<>();
        classes.add(JacksonFeature.class);
        classes.add(MapperResolver.class);
        classes.add(BasicAuthentication.class);
        classes.add(MonitoringResource.class);
        return classes;
    }

    /**
     * Refuses a request with 401 unless its Basic credentials are those of a user.
     */
    @Provider
    @Priority(Priorities.AUTHENTICATION)
    public static class BasicAuthentication implements ContainerRequestFilter {
        /**
         * The scheme name is matched case-insensitively, so "basic " also passes.
         */
        private static final String PREFIX = "Basic ";

        @Override
        public void filter(ContainerRequestContext request) {
            String header = request.getHeaderString(HttpHeaders.AUTHORIZATION);
            if (header != null && header.regionMatches(true, 0, PREFIX, 0, PREFIX.length())) {
                try {
                    // A header that is not valid Base64 throws IllegalArgumentException here, and
                    // the request is refused with 401 like any other failure.
                    String credentials = new String(Base64.getDecoder().decode(header.substring(PREFIX.length()).trim()), StandardCharsets.UTF_8);
                    // The split is at the first colon, so a password may contain colons. A colon
                    // at position 0 means an empty login name, which is refused.
                    int colon = credentials.indexOf(':');
                    // A non-null result from authenticate means the login and password match a
                    // user, and the request continues.
                    if (colon > 0 && FacadeRegistry.getInstance().authenticate(credentials.substring(0, colon), credentials.substring(colon + 1)) != null) {
                        return;
                    }
                } catch (IllegalArgumentException e) {
                    // not Base64: refused below
                }
            }
            // Reached on a missing header, a non-Basic scheme, undecodable credentials or a failed
            // login. The WWW-Authenticate header makes clients prompt for credentials.
            request.abortWith(Response.status(Response.Status.UNAUTHORIZED)
                    .header(HttpHeaders.WWW_AUTHENTICATE, "Basic realm=\"Torrenex\"")
                    .type(MediaType.TEXT_PLAIN).entity("authentication required").build());
        }
    }

    /**
     * Writes the trees with their children and without the link back to the parent.
     */
    @Provider
    public static class MapperResolver implements ContextResolver<ObjectMapper> {
        /**
         * One mapper serves every type. With FAIL_ON_EMPTY_BEANS disabled, an object with no
         * readable properties is written as {} instead of failing.
         */
        private final ObjectMapper mapper = new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
                .addMixIn(AggregateNode.class, TreeMixIn.class);

        /**
         * Dropping parent keeps a child from writing its parent again, which would recurse without
         * end. childCount and protocolRequirement are also left out of the JSON.
         */
        @JsonIgnoreProperties({"parent", "childCount", "protocolRequirement"})
        abstract static class TreeMixIn {
            // children() is not a getter name, so the mix-in exposes it explicitly as the JSON
            // property "children".
            @JsonProperty("children")
            public abstract Collection<?> children();
        }

        @Override
        public ObjectMapper getContext(Class<?> type) {
            return mapper;
        }
    }

    /**
     * One method per {@link MonitoringFacade} call.
     */
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    public static class MonitoringResource {

        /**
         * The facade is looked up on every call, so the resource holds no state of its own.
         */
        private static MonitoringFacade facade() {
            return FacadeRegistry.getInstance();
        }

        private static long now(Long time) {
            // A missing time or end parameter becomes the current time in epoch milliseconds.
            return time == null ? System.currentTimeMillis() : time;
        }

        @GET
        @Path("groups")
        public List<VmGroupInfo> groups() {
            return facade().listVmGroups();
        }

        @GET
        @Path("groups/members")
        public List<String> members(@QueryParam("group") String group, @QueryParam("poolSubgroups") boolean poolSubgroups) {
            return facade().listGroupMembers(group, poolSubgroups);
        }

        @GET
        @Path("telemetry/types")
        public List<TelemetryDescriptor> telemetryTypes() {
            return facade().listTelemetryTypes();
        }

        @GET
        @Path("telemetry/data")
        public TelemetryResult telemetryData(@QueryParam("vm") String vm, @QueryParam("group") String group, @QueryParam("selector") String selector,
                @QueryParam("interval") @DefaultValue("HOUR") TelemetryInterval interval, @QueryParam("time") Long time) {
            // A missing selector is answered with 404 and the text "selector missing" before the
            // facade is called.
            if (selector == null) {
                throw new ApiException("selector missing", Response.Status.NOT_FOUND);
            }
            return facade().telemetryData(vm, group, selector, interval, now(time));
        }

        @GET
        @Path("transactions/callTree")
        public TransactionTreeResult callTree(@QueryParam("vm") String vm, @QueryParam("group") String group,
                @QueryParam("interval") @DefaultValue("MINUTE") TransactionTreeInterval interval, @QueryParam("time") Long time,
                @QueryParam("collapse") boolean collapse, @QueryParam("grouping") boolean grouping) {
            return facade().callTreeData(vm, group, interval, now(time), collapse, grouping);
        }

        @GET
        @Path("transactions/hotSpots")
        public TransactionTreeResult hotSpots(@QueryParam("vm") String vm, @QueryParam("group") String group,
                @QueryParam("interval") @DefaultValue("MINUTE") TransactionTreeInterval interval, @QueryParam("time") Long time,
                @QueryParam("fraction") boolean fraction) {
            return facade().hotSpotData(vm, group, interval, now(time), fraction);
        }

        @GET
        @Path("transactions/overdue")
        public TransactionTreeResult overdue(@QueryParam("vm") String vm, @QueryParam("group") String group,
                @QueryParam("interval") @DefaultValue("MINUTE") TransactionTreeInterval interval, @QueryParam("time") Long time) {
            return facade().overdueData(vm, group, interval, now(time));
        }

        @GET
        @Path("transactions/endUser")
        public EndUserResult endUser(@QueryParam("vm") String vm, @QueryParam("group") String group,
                @QueryParam("interval") @DefaultValue("MINUTE") TransactionTreeInterval interval, @QueryParam("time") Long time) {
            return facade().endUserData(vm, group, interval, now(time));
        }

        /**
         * The probe is given by its id or its name.
         */
        @GET
        @Path("transactions/probe")
        public ProbeTreeResult probe(@QueryParam("vm") String vm, @QueryParam("group") String group,
                @QueryParam("interval") @DefaultValue("MINUTE") TransactionTreeInterval interval, @QueryParam("time") Long time,
                @QueryParam("fraction") boolean fraction, @QueryParam("probe") String probe) {
            // The id is tried first, then the name. For example, probe=jdbc that is not an id but
            // is a probe's name selects that probe.
            TorrenexProbe selected = probe == null ? null : TorrenexProbe.getById(probe);
            if (selected == null && probe != null) {
                selected = TorrenexProbe.getByName(probe);
            }
            // Both a missing probe parameter and an unknown one end here. For example, probe=xyz
            // gives 404 with "probe xyz not found".
            if (selected == null) {
                throw new ApiException("probe " + probe + " not found", Response.Status.NOT_FOUND);
            }
            return facade().probeData(vm, group, interval, now(time), fraction, selected);
        }

        @GET
        @Path("vm/data")
        public VmDataResult vmData(@QueryParam("vm") String vm, @QueryParam("group") String group,
                @QueryParam("start") @DefaultValue("0") long start, @QueryParam("end") Long end) {
            // With neither start nor end given, the range runs from 0 to now, which is the whole
            // history.
            return facade().vmData(vm, group, start, now(end));
        }

        @GET
        @Path("group/data")
        public GroupDataResult groupData(@QueryParam("group") String group,
                @QueryParam("start") @DefaultValue("0") long start, @QueryParam("end") Long end) {
            return facade().groupData(group, start, now(end));
        }

        @POST
        @Path("cache/clear")
        public Response clearCache() {
            facade().clearCache();
            // The call answers 204 with an empty body.
            return Response.noContent().build();
        }
    }
}
