/*
 * Exposes four GET endpoints under /box that pass the servlet request (and, for the callback, the
 * response) straight to BoxService and return its strings unchanged. The controller holds no state
 * of its own.
 */
package com.syrirex.boxservice.controller;

import com.syrirex.boxservice.BoxService;
import com.wavemaker.tools.api.core.annotations.WMAccessVisibility;
import com.wavemaker.tools.api.core.models.AccessSpecifier;
import com.wordnik.swagger.annotations.ApiOperation;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/box")
public class BoxController {
    /**
     * Injected by Spring; every handler below depends on it.
     */
    @Autowired
    private BoxService boxService;

    @RequestMapping(value = "/callback", method = RequestMethod.GET)
    @WMAccessVisibility(value = AccessSpecifier.APP_ONLY)
    @ApiOperation(value = "")
    public void callback(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        // Writes nothing itself; any output on the response comes from the service.
        boxService.callback(request, response);
    }

    @RequestMapping(value = "/accessToken", produces = {"application/json"}, method = RequestMethod.GET)
    @WMAccessVisibility(value = AccessSpecifier.APP_ONLY)
    @ApiOperation(value = "")
    public String getAccessToken(HttpServletRequest request) throws ServletException {
        // A ServletException thrown by the service propagates unchanged to the servlet container.
        return boxService.getAccessToken(request);
    }

    @RequestMapping(value = "/callbackURL", produces = {"application/json"}, method = RequestMethod.GET)
    @WMAccessVisibility(value = AccessSpecifier.APP_ONLY)
    @ApiOperation(value = "")
    public String getCallbackURL(HttpServletRequest request) {
        return boxService.getCallbackURL(request);
    }

    /**
     * Unlike the other three handlers, this one has no access-visibility annotation, and its path
     * is spelled loginURl, so clients must use that exact casing.
     */
    @RequestMapping(value = "/loginURl", produces = {"application/json"}, method = RequestMethod.GET)
    public String getLoginURL(HttpServletRequest request, @RequestParam(value = "state", required = false) String state) {
        // When the request has no state parameter, state is null and is passed on as null.
        return boxService.getLoginURL(request, state);
    }
}
