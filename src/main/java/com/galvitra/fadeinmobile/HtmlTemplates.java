/*
 * Supplies the fixed HTML pieces of the document page. Joined in the order htmlHeader, bodyStart,
 * scriptStart, page content, scriptEnd, htmlFooter, they make one well-formed page, with
 * jquery.js, script.js and script.css loaded relative to the page's base.
 */
package com.galvitra.fadeinmobile;

import android.os.Build;

class HtmlTemplates
{
    static String bodyStart()
    {

        String opacity = "0.0";
        // The body starts fully transparent, except on ICE_CREAM_SANDWICH and earlier, where it
        // starts visible.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            opacity = "1.0";
        }
        return new StringBuilder("<body id=\"body\" style=\"opacity: ").append(opacity).append(
                "; margin: 0px; padding: 5px\">\n").toString();
    }

    static String htmlHeader()
    {
        return "<html>\n" +
               "<head>\n" +
               "<title></title>" +
               "<meta charset=\"utf-8\" />" +
               "<meta name=\"viewport\" content=\"width=device-width, minimum-scale=1.0, maximum-scale=1.0, user-scalable=no\" />\n" +
               "<script type=\"text/javascript\" src=\"jquery.js\"></script>\n" +
               "<script type=\"text/javascript\" src=\"script.js\"></script>\n" +
               "<link rel=\"stylesheet\" type=\"text/css\" href=\"script.css\" />\n" +
               "</head>\n";
    }

    static String scriptStart()
    {
        return "<div class=\"script\">\n<p id=\"start\" style=\"display: none\" />\n";
    }

    static String scriptEnd()
    {
        // Closes the div opened by scriptStart, after a 48pt blank paragraph at the end.
        return "<p id=\"end\" style=\"height: 48pt\" />\n</div>\n";
    }

    static String htmlFooter()
    {
        return "</body>\n</html>\n";
    }
}
