<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns domains.xml of a web sandboxing collection into the page the agents read: one list item per sandboxed domain. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" encoding="UTF-8" indent="yes"/>
    <xsl:template match="/SandBoxedDomains">
        <html>
            <head><title>Sandboxed domains</title></head>
            <body>
                <ul id="sandboxed-domains">
                    <xsl:for-each select="Domains">
                        <li><xsl:value-of select="@url"/></li>
                    </xsl:for-each>
                </ul>
            </body>
        </html>
    </xsl:template>
</xsl:stylesheet>
