// Stand-in for the Facebook SDK's Response of a Graph request.
package com.facebook;

public class Response {
}
