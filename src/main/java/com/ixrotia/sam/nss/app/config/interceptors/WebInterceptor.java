/*
 * Gates each incoming request by its Origin header, using a map from origin to a decision code.
 * The constructor seeds the map with three fixed origins marked always-allow, then adds entries
 * read from the permit file in the nss.home directory. In preHandle, an unknown origin brings up a
 * blocking Swing dialog on the local desktop, and the two "always" choices are appended to the
 * permit file and cached so later requests skip the prompt. A refused request gets a 401 with a
 * text body and goes no further.
 */
package com.ixrotia.sam.nss.app.config.interceptors;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

public class WebInterceptor implements HandlerInterceptor {
    private final Logger logger = LogManager.getLogger();
    /**
     * Concurrent because requests can run on several threads while preHandle adds entries.
     */
    private Map<String, Integer> originWebsiteAccessCache = new ConcurrentHashMap<>();
    private static final String NSS_WEBSITE_ACCESS_FILE = "Nss-website-permit.txt";
    /**
     * These codes equal the positions of the matching labels in preHandle's options array, so a
     * dialog result of 3 means Always Deny.
     */
    private static final int ALLOW = 0;
    private static final int ALWAYS_ALLOW = 1;
    private static final int DENY = 2;
    private static final int ALWAYS_DENY = 3;



    public WebInterceptor() {
        originWebsiteAccessCache.put("https://app.acme-services.example", ALWAYS_ALLOW);
        originWebsiteAccessCache.put("https://www.app.acme-services.example", ALWAYS_ALLOW);
        originWebsiteAccessCache.put("https://tax.acme-services.example", ALWAYS_ALLOW);
        logger.info("trusted websites added to websiteAccessCache");

        // Permit file holds one "website=option" entry per line
        String nssHomeDir = System.getProperty("nss.home") + File.separator ;
        boolean isNssFileExists = new File(nssHomeDir + NSS_WEBSITE_ACCESS_FILE).exists();
        String sCurrentLine;
        // File entries are put after the fixed ones, so a file line can override a fixed origin.
        if(isNssFileExists) {
            try (BufferedReader br = new BufferedReader(new FileReader(nssHomeDir + NSS_WEBSITE_ACCESS_FILE))) {
                while ((sCurrentLine = br.readLine()) != null) {
                    String website = sCurrentLine.substring(0,sCurrentLine.lastIndexOf("="));
                    int optionSelected = Integer.parseInt(sCurrentLine.substring(sCurrentLine.lastIndexOf("=")+1));
                    originWebsiteAccessCache.put(website, optionSelected);
                }
            } catch (IOException e) {
                logger.error("Error while reading website cache file", e);
            }
        }
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        boolean authorized = true;
        String[] options = new String[] { "Allow", "Always Allow", "Deny", "Always Deny" };

        String originWebsite = request.getHeader("Origin");

        // Requests with no Origin header pass with no prompt or map lookup.
        if (originWebsite == null) {
            logger.info("Origin which is trying to access NSS is null");
            authorized = true;
            return true;
        }
        Integer optionReadFromFile = originWebsiteAccessCache.get(originWebsite);

        if(optionReadFromFile == null){
            // With custom options the dialog returns the chosen label's index, or CLOSED_OPTION
            // (-1) if dismissed; it blocks this request thread until answered and preselects
            // Always Allow.
            int option = JOptionPane.showOptionDialog(null, "<html> Website "+
                          "<b>" + originWebsite +"</b> is trying to access NSS standalone utility. Are sure you want to continue? </html>", "Confirm", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
            // Index 0 is Allow, for this request only: nothing is stored, so the next request from
            // this origin prompts again.
            if(option == JOptionPane.YES_OPTION){
                logger.info("User has allowed the website {} to access NSS utility", originWebsite);
                authorized = true;
            } else if(option == JOptionPane.CANCEL_OPTION || option == JOptionPane.CLOSED_OPTION){
                logger.info("User has denied the website {} to access NSS utility", originWebsite);
                authorized = false;
            } else if(option == JOptionPane.NO_OPTION) {
                String nssPermitFile = System.getProperty("nss.home") + File.separator + NSS_WEBSITE_ACCESS_FILE;
                // Append mode keeps existing lines, and the line separator lets the constructor
                // read this entry as one line.
                try (BufferedWriter out = new BufferedWriter(new FileWriter(new File(nssPermitFile), true))) {
                    out.write(originWebsite+"="+ALWAYS_ALLOW);
                    out.write(System.getProperty("line.separator"));
                }
                originWebsiteAccessCache.put(originWebsite,ALWAYS_ALLOW);
                logger.info("User has selected always allow option to access NSS utility from website {}", originWebsite);
                authorized = true;
            }else if(option == ALWAYS_DENY) {
                String nssPermitFile = System.getProperty("nss.home") + File.separator + NSS_WEBSITE_ACCESS_FILE;
                try (BufferedWriter out = new BufferedWriter(new FileWriter(new File(nssPermitFile), true))) {
                    out.write(originWebsite+"="+ALWAYS_DENY);
                    out.write(System.getProperty("line.separator"));
                }
                originWebsiteAccessCache.put(originWebsite,ALWAYS_DENY);
                logger.info("User has selected always deny option to access NSS utility from website {}", originWebsite);
                authorized = false;
            }

        } else if(originWebsiteAccessCache.get(originWebsite) == ALWAYS_ALLOW){
            authorized = true;
        } else if(originWebsiteAccessCache.get(originWebsite) == ALWAYS_DENY) {
            authorized = false;
        }
        if (authorized) {
            logger.info("User is authorized to access NSS utility");
            return true;
        } else {
            logger.info("User is not authorized to access NSS utility");
            createUnauthorizedResponse(response, "User is not authorised to use the NSS utility");
            return false;
        }
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception {

    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {

    }

    /**
     * Writes the reason as the raw body; returning false from preHandle then stops the handler
     * from running.
     */
    private void createUnauthorizedResponse(HttpServletResponse response, String reason) throws IOException {
        logger.warn("Request is unauthorized because of: {}", reason);
        response.setStatus(HttpStatus.UNAUTHORIZED.value());
        response.getWriter().write(reason);
    }
}
