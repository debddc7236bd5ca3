// Stand-in for Play services' client options.
package clientoptions;

public final class ClientOptions {}
