/*
 * Reads and writes the HUD settings held in an OverlaySettings, and draws the overlay panel onto a Canvas
 * from the readings in a HudStats. loadHudConfig parses hud.txt line by line, and saveHudConfig
 * writes the same format back. The item selection is stored as a bit mask whose bit i stands for
 * HUD_KEYS[i]. drawHud counts the enabled bits, sizes the panel from screen height and scale, then
 * places and clamps it on screen. It then draws one cell per enabled item using formatValue,
 * getItemLabel and normalizedValue. A negative reading in HudStats means no data and shows as --
 * in grey.
 */
package com.melbetec.port;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

// Sobreposição do HUD (FPS · GPU · CPU · RAM · temp · resolução · bateria).
// Configurado pelo arquivo hud.txt:
//   ON 1 · VERTICAL 1 · OPACITY 0.70 · SCALE 1.30 · POS 0.012 0.022
//   ITEMS FPS,GPU,CPU,TEMP
// Fundo em gradiente translúcido com borda, divisórias entre os mostradores,
// modo vertical e barras/cores por severidade (FPS 50/28, temperatura 40/47 °C,
// GPU/CPU/RAM 75/90%, bateria 30/15%).
public final class HudRenderer {
    /**
     * The position of each key is both its bit in items and the item index used by drawHud,
     * formatValue and normalizedValue. Reordering the keys changes what saved files mean.
     */
    public static final String[] HUD_KEYS = { "FPS",
            "GPU",
            "CPU",
            "RAM",
            "TEMP",
            "RES",
            "BAT" };
    // Nomes exibidos ao jogador; as chaves de HUD_KEYS são o formato salvo no hud.txt.
    public static final String[] HUD_LABELS_PT = { "FPS",
            "GPU",
            "CPU",
            "RAM",
            "Temperatura",
            "Resolução",
            "Bateria" };
    /**
     * Short labels drawn under or beside each value. Index 0 gives way to the minimum FPS whenever
     * one is known.
     */
    public static final String[] HUD_LABELS = { "FPS", "GPU", "CPU", "RAM", "TEMP", "RES",
            "BAT" };
    /**
     * Reused for each bar's background and then for its fill within one drawHud call.
     */
    public final RectF barRect = new RectF();
    /**
     * Paints are created once and reconfigured on every drawHud call. drawHud changes the text
     * alignment of valuePaint and labelPaint only for the length of a row.
     */
    public final Paint backgroundPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
    public final Paint borderPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
    public final Paint valuePaint = new Paint( Paint.ANTI_ALIAS_FLAG );
    public final Paint labelPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
    public final Paint barBgPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
    public final Paint barFillPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
    public final Paint dividerPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
    // Multiplica o alpha da cor pela opacidade global, mantendo o RGB.
    public static int withAlpha( final int color, final float opacity ) {
        // Example: 0xF03E3C37 has alpha 240, so opacity 0.7 gives round(168) and the result
        // 0xA83E3C37.
        final int clampedAlpha = Math.round( clamp( opacity, 0.0f, 1.0f )
                * ( color >>> 24 & 0xFF ) );
        return clampedAlpha << 24 | color & 0x00FFFFFF;
    }
    /**
     * Bounds of the last drawn panel, left empty when no item is enabled.
     */
    public final RectF panelRect = new RectF();
    public HudRenderer() {
        // Both text paints start centred. Horizontal layout depends on that, and the vertical
        // branch restores it after each row.
        borderPaint.setStyle( Paint.Style.STROKE );
        valuePaint.setTypeface( Typeface.create( "sans-serif-condensed", Typeface.BOLD ) );
        valuePaint.setTextAlign( Paint.Align.CENTER );
        labelPaint.setTypeface( Typeface.create( "sans-serif-medium", Typeface.NORMAL ) );
        labelPaint.setTextAlign( Paint.Align.CENTER );
        labelPaint.setLetterSpacing( 0.12f );
    }
    // Rótulo do item; no FPS, com mínimo disponível, mostra o mínimo.
    public static String getItemLabel( final int index, final HudStats hudStats ) {
        final String baseLabel;
        // The shown minimum never exceeds the current FPS. Example: minFps 45 and fps 30 give MÍN
        // 30; with no minimum the label is FPS.
        if ( index == 0 && hudStats.minFps >= 0.0f ) {
            final int shownFps = Math.round(
                    Math.min( hudStats.minFps,
                            Math.max( hudStats.fps, 0.0f ) ) );
            baseLabel = "MÍN " + shownFps;
        } else {
            baseLabel = HUD_LABELS[ index ];
        }
        return baseLabel;
    }
    public static float clamp( final float value, final float min, final float max ) {
        return Math.max( min, Math.min( max, value ) );
    }
    // Fração 0..1 para a barra (0 sem leitura); -1 = item sem barra.
    public static float normalizedValue( final int index, final HudStats hudStats ) {
        // Starts at -1, so index 5 and any unknown index get no bar. GPU, CPU, RAM and battery are
        // not capped at 1 here; drawHud clamps the bar width. Example: fps 45 gives 0.75 and a
        // temperature of 44 gives 0.8.
        float fraction = -1.0f;
        switch ( index ) {
        case 0: // FPS, 60 é 100%
            fraction = hudStats.fps >= 0.0f ? Math.min( 1.0f, hudStats.fps / 60.0f ) : 0.0f;
            break;
        case 1: // GPU
            fraction = hudStats.gpu >= 0.0f ? hudStats.gpu / 100.0f : 0.0f;
            break;
        case 2: // CPU
            fraction = hudStats.cpu >= 0.0f ? hudStats.cpu / 100.0f : 0.0f;
            break;
        case 3: // RAM
            fraction = hudStats.ram >= 0.0f ? hudStats.ram / 100.0f : 0.0f;
            break;
        case 4: // TEMP, 55 °C enche a barra
            fraction = hudStats.temperature >= 0.0f
                        ? Math.min( 1.0f, hudStats.temperature / 55.0f ) : 0.0f;
            break;
        case 6: // BAT
            fraction = hudStats.battery >= 0.0f ? hudStats.battery / 100.0f : 0.0f;
            break;
        default:
            break;
        }
        return fraction;
    }
    public static OverlaySettings loadHudConfig( final Context context ) {
        final OverlaySettings result = new OverlaySettings();
        // A null external directory or a missing file returns the OverlaySettings defaults unchanged.
        final File externalDir = context.getExternalFilesDir( null );
        final File hudFile =
                externalDir == null ? null
                    : new File( externalDir, "hud.txt" );
        if ( hudFile != null && hudFile.exists() ) {
            try ( final BufferedReader reader =
                    new BufferedReader( new FileReader( hudFile ) ) ) {
                String line;
                // The catch sits outside this loop, so one malformed number stops reading and
                // every later line is ignored.
                while ( ( line = reader.readLine() ) != null ) {
                    // Splitting on whitespace means ITEMS needs a comma list without spaces. In
                    // ITEMS FPS, GPU only FPS is kept, because GPU lands in parts[2].
                    final String[] parts = line.trim().split( "\\s+" );
                    if ( parts.length < 2 ) {
                        continue;
                    }
                    // Keys are case-sensitive, and a later line for the same key overwrites an
                    // earlier one. Unknown keys and lines with fewer than two tokens are skipped.
                    switch ( parts[ 0 ] ) {
                    case "ON":
                        result.visible = parts[ 1 ].equals( "1" );
                        break;
                    case "VERTICAL":
                        result.vertical = parts[ 1 ].equals( "1" );
                        break;
                    case "OPACITY":
                        // Out-of-range values are clamped rather than rejected; for example,
                        // OPACITY 0.05 becomes 0.2.
                        result.alpha = clamp( Float.parseFloat( parts[ 1 ] ), 0.2f,
                                1.0f );
                        break;
                    case "SCALE":
                        result.scale = clamp( Float.parseFloat( parts[ 1 ] ), 0.5f, 2.0f );
                        break;
                    case "POS":
                        if ( parts.length >= 3 ) {
                            // Stored as screen fractions. drawHud treats a negative value as the
                            // default corner.
                            result.posX = Float.parseFloat( parts[ 1 ] );
                            result.posY = Float.parseFloat( parts[ 2 ] );
                        }
                        break;
                    case "ITEMS":
                        // Cleared before parsing, so a line with no known key leaves items at 0
                        // and drawHud draws nothing. Example: ITEMS FPS,TEMP sets bits 0 and 4,
                        // giving 17.
                        result.items = 0;
                        for ( final String itemKey : parts[ 1 ].split( "," ) ) {
                            for ( int keyIndex = 0; keyIndex < 7; keyIndex++ ) {
                                if ( HUD_KEYS[ keyIndex ].equals( itemKey ) ) {
                                    result.items |= 1 << keyIndex;
                                }
                            }
                        }
                        break;
                    default:
                        break;
                    }
                }
            }
            catch ( final Exception ignored ) {
                // fica com o que já foi lido
            }
        }
        return result;
    }
    // Resolução a partir de PES_RENDER_SCALE no config.txt (1.0 = 720p).
    public static String readRenderScale( final Context context ) {
        // Defaults to 1.0, so a missing file or key gives 720p.
        float renderScale = 1.0f;
        final File externalDir = context.getExternalFilesDir( null );
        if ( externalDir != null ) {
            try ( final BufferedReader reader = new BufferedReader( new FileReader(
                    new File( externalDir, "config.txt" ) ) ) ) {
                String line;
                while ( ( line = reader.readLine() ) != null ) {
                    if ( line.startsWith( "PES_RENDER_SCALE=" ) ) {
                        // 17 is the length of the prefix, and if the key appears several times the
                        // last one wins. Example: 1.5 gives 1080p and 0.75 gives 540p.
                        renderScale = Float.parseFloat( line.substring( 17 ).trim() );
                    }
                }
            }
            catch ( final Exception ignored ) {
                // fica com o último valor lido
            }
        }
        return Math.round( renderScale * 720.0f ) + "p";
    }
    public static void saveHudConfig( final Context context, final OverlaySettings hudConfig ) {
        final File externalDir = context.getExternalFilesDir( null );
        final File hudFile =
                externalDir == null ? null
                    : new File( externalDir, "hud.txt" );
        if ( hudFile != null ) {
            final StringBuilder itemsLine = new StringBuilder();
            for ( int index = 0; index < 7; index++ ) {
                if ( ( hudConfig.items & 1 << index ) != 0 ) {
                    itemsLine.append( itemsLine.length() > 0 ? "," : "" ).append(
                            HUD_KEYS[ index ] );
                }
            }
            // Locale.US keeps a dot as the decimal separator, which Float.parseFloat in
            // loadHudConfig needs. Opacity and scale are rounded to two places in the file. An
            // empty selection is saved as FPS, so a reload never yields zero items.
            final String content = String.format( Locale.US,
                    "ON %d\nVERTICAL %d\nOPACITY %.2f\nSCALE %.2f\nPOS %.4f"
                            + " %.4f\nITEMS %s\n", hudConfig.visible ? 1 : 0,
                    hudConfig.vertical ? 1 : 0, hudConfig.alpha, hudConfig.scale,
                    hudConfig.posX, hudConfig.posY, itemsLine.length() > 0
                            ? itemsLine.toString() : "FPS" );
            // Replaces the whole file. A failed write is not reported to the caller.
            try ( final FileOutputStream output = new FileOutputStream( hudFile ) ) {
                output.write( content.getBytes( StandardCharsets.UTF_8 ) );
            }
            catch ( final Exception ignored ) {
                // falha ao gravar é ignorada
            }
        }
    }
    // Texto do valor de cada item; "--" quando não há leitura.
    public static String formatValue( final int index, final HudStats hudStats ) {
        // Index 6 and any higher index fall to the battery branch. Resolution is returned as
        // stored, without the -- fallback.
        switch ( index ) {
        case 0:
            if ( hudStats.fps >= 0 ) {
                return String.valueOf( Math.round( hudStats.fps ) );
            }
            break;
        case 1:
            if ( hudStats.gpu >= 0 ) {
                return Math.round( hudStats.gpu ) + "%";
            }
            break;
        case 2:
            if ( hudStats.cpu >= 0 ) {
                return Math.round( hudStats.cpu ) + "%";
            }
            break;
        case 3:
            if ( hudStats.ram >= 0 ) {
                return Math.round( hudStats.ram ) + "%";
            }
            break;
        case 4:
            if ( hudStats.temperature >= 0 ) {
                return Math.round( hudStats.temperature ) + "°";
            }
            break;
        case 5:
            return hudStats.resolution;
        case 6:
        default:
            if ( hudStats.battery >= 0 ) {
                return Math.round( hudStats.battery ) + "%";
            }
            break;
        }
        return "--";
    }
    // Desenha o painel: na horizontal um item por coluna, na vertical um por linha.
    public void drawHud( final Canvas canvas, final OverlaySettings hudConfig,
            final HudStats hudStats, final float screenWidth, final float screenHeight ) {
        // Only bits 0..6 are counted; any higher bits in items are never drawn.
        int visibleCount = 0;
        for ( int index = 0; index < 7; index++ ) {
            if ( ( hudConfig.items & 1 << index ) != 0 ) {
                visibleCount++;
            }
        }
        if ( visibleCount == 0 ) {
            panelRect.setEmpty();
            return;
        }
        // All sizes derive from unit. Example: a screen height of 1080, scale 1 and 3 horizontal
        // items give unit 54, columns of 145.8, an inset of 24.3, and a panel about 486 wide and
        // 128 high.
        final float unit = screenHeight * 0.05f * hudConfig.scale;
        final float itemColumnWidth = unit * 2.7f;
        final float sideInset = unit * 0.45f;
        final float verticalItemHeight = unit * 1.25f;
        final float hudWidth = sideInset * 2.0f
                + ( hudConfig.vertical ? unit * 5.6f : visibleCount * itemColumnWidth );
        final float hudHeight = hudConfig.vertical
                ? sideInset * 1.4f + visibleCount * verticalItemHeight
                : unit * 2.1f + sideInset * 0.6f;
        // centerX holds the panel's centre x. A non-negative posX is a fraction of the screen
        // width, and a negative one anchors the panel to the right edge with a margin of 2% of
        // screen height. posY works the same way from the top.
        float centerX =
                hudConfig.posX >= 0.0f ? hudConfig.posX * screenWidth
                    : screenWidth - hudWidth / 2.0f - screenHeight * 0.02f;
        float centerY =
                hudConfig.posY >= 0.0f ? hudConfig.posY * screenHeight
                    : hudHeight / 2.0f + screenHeight * 0.02f;
        // Mantém o painel inteiro dentro da tela.
        centerX = clamp( centerX, hudWidth / 2.0f, screenWidth - hudWidth / 2.0f );
        // When the panel is larger than the screen, clamp returns its lower bound, so the panel
        // starts at the left or top edge.
        centerY = clamp( centerY, hudHeight / 2.0f, screenHeight - hudHeight / 2.0f );
        final float left = centerX - hudWidth / 2.0f;
        final float top = centerY - hudHeight / 2.0f;
        final float right = left + hudWidth;
        final float bottom = top + hudHeight;
        panelRect.set( left, top, right, bottom );
        final float alpha = hudConfig.alpha;
        // The gradient is rebuilt on every draw because it spans the current top and bottom.
        backgroundPaint.setShader( new LinearGradient( 0.0f, top, 0.0f, bottom,
                withAlpha( 0xF03E3C37, alpha ), withAlpha( 0xF01B1A18, alpha ),
                Shader.TileMode.CLAMP ) );
        // Half the height as radius gives the horizontal panel fully rounded ends.
        final float cornerRadius = hudConfig.vertical ? unit * 0.55f : hudHeight / 2.0f;
        canvas.drawRoundRect( panelRect, cornerRadius, cornerRadius, backgroundPaint );
        borderPaint.setStrokeWidth( Math.max( 1.5f, unit * 0.06f ) );
        borderPaint.setColor( withAlpha( 0x99FADA38, alpha ) );
        canvas.drawRoundRect( panelRect, cornerRadius, cornerRadius, borderPaint );
        // Divisórias entre os mostradores
        final int dividerColor = withAlpha( 0x33FADA38, alpha );
        dividerPaint.setColor( dividerColor );
        dividerPaint.setStrokeWidth( Math.max( 1.0f, unit * 0.04f ) );
        final int barBgColor = withAlpha( 0x660B0B0A, alpha );
        barBgPaint.setColor( barBgColor );
        // column counts only drawn items, so cells pack without gaps for disabled ones. The loop
        // index item is both the bit in items and the HUD_KEYS index.
        int column = 0;
        for ( int item = 0; item < 7; item++ ) {
            if ( ( hudConfig.items & 1 << item ) == 0 ) {
                continue;
            }
            // Severidade define a cor do valor
            final int accentColor;
            switch ( item ) {
            case 0: // FPS
                if ( hudStats.fps < 0.0f ) {
                    accentColor = 0xFFB3AFA8;
                }
                else if ( hudStats.fps >= 50.0f ) {
                    accentColor = 0xFFFADA38;
                }
                else if ( hudStats.fps >= 28.0f ) {
                    accentColor = 0xFFFFC23F;
                }
                else {
                    accentColor = 0xFFFF5A4E;
                }
                break;
            case 4: // Temperatura
                if ( hudStats.temperature < 0.0f ) {
                    accentColor = 0xFFB3AFA8;
                }
                else if ( hudStats.temperature < 40.0f ) {
                    accentColor = 0xFFFADA38;
                }
                else if ( hudStats.temperature < 47.0f ) {
                    accentColor = 0xFFFFC23F;
                }
                else {
                    accentColor = 0xFFFF5A4E;
                }
                break;
            case 6: // Bateria
                if ( hudStats.battery < 0.0f ) {
                    accentColor = 0xFFB3AFA8;
                }
                else if ( hudStats.battery > 30.0f ) {
                    accentColor = 0xFFFADA38;
                }
                else if ( hudStats.battery > 15.0f ) {
                    accentColor = 0xFFFFC23F;
                }
                else {
                    accentColor = 0xFFFF5A4E;
                }
                break;
            case 5: // Resolução
                accentColor = 0xFFD2CFC8;
                break;
            default:
                // Only GPU, CPU and RAM reach this branch. A missing reading normalizes to 0 and
                // so gets the lowest-severity colour.
                final float loadValue = normalizedValue( item, hudStats );
                if ( loadValue < 0.75f ) {
                    accentColor = 0xFFFADA38;
                }
                else if ( loadValue < 0.9f ) {
                    accentColor = 0xFFFFC23F;
                }
                else {
                    accentColor = 0xFFFF5A4E;
                }
                break;
            }
            final float barValue = normalizedValue( item, hudStats );
            // No FPS, rótulo em amarelo quando o mínimo fica abaixo de 75% do atual.
            final int labelColor;
            // Example: fps 60 with minFps 40 is below 45, so the label turns amber.
            if ( item == 0 && hudStats.minFps >= 0.0f && hudStats.fps > 0.0f
                    && hudStats.minFps < hudStats.fps * 0.75f ) {
                labelColor = 0xFFFFC23F;
            }
            else {
                labelColor = 0xFFB3AFA8;
            }
            if ( !hudConfig.vertical ) {
                final float cellWidth = itemColumnWidth;
                // Cells start after the side inset. Each divider sits on a cell's left edge and is
                // skipped for the first cell.
                final float cellCenterX = left + sideInset + column * cellWidth + cellWidth / 2.0f;
                if ( column > 0 ) {
                    final float x = left + sideInset + column * cellWidth;
                    canvas.drawLine( x, top + hudHeight * 0.22f, x, top
                            + hudHeight * 0.78f, dividerPaint );
                }
                // FPS text is larger and coloured by severity; the other values use a near-white
                // colour.
                valuePaint.setTextSize( unit
                        * ( item == 0 ? 1.0f : 0.78f ) );
                // Below full opacity, text alpha is lifted to 0.5 + alpha/2; for example, 0.2
                // gives 0.6, which keeps text readable over a faint panel.
                valuePaint.setColor( withAlpha( item == 0 ? accentColor : 0xFFF6F5F3,
                        alpha < 1.0f ? 0.5f + alpha * 0.5f : 1.0f ) );
                canvas.drawText( formatValue( item, hudStats ), cellCenterX, top
                        + hudHeight * 0.52f, valuePaint );
                labelPaint.setTextSize( unit * 0.34f );
                labelPaint.setColor( withAlpha( labelColor, 0.5f + alpha * 0.5f ) );
                canvas.drawText( getItemLabel( item, hudStats ), cellCenterX, top
                        + hudHeight * 0.74f, labelPaint );
                if ( barValue >= 0.0f ) {
                    final float barWidth = cellWidth * 0.56f;
                    final float barHeight = unit * 0.09f;
                    final float barLeft = cellCenterX - barWidth / 2.0f;
                    final float barTop = top + hudHeight * 0.84f;
                    barRect.set( barLeft, barTop, cellCenterX + barWidth / 2.0f, barTop
                            + barHeight );
                    canvas.drawRoundRect( barRect, barHeight, barHeight, barBgPaint );
                    barFillPaint.setColor( withAlpha( accentColor, 0.4f + alpha * 0.6f ) );
                    // The fill covers at least 4% of the bar, so a zero reading still shows a
                    // stub, and values over 1 are capped.
                    barRect.set( barLeft, barTop, barLeft + barWidth * clamp( barValue,
                            0.04f, 1.0f ), barTop + barHeight );
                    canvas.drawRoundRect( barRect, barHeight, barHeight, barFillPaint );
                }
            }
            else {
                final float rowLeft = left + sideInset;
                final float rowTop = top + sideInset * 0.7f + column * verticalItemHeight;
                final float rowRight = right - sideInset;
                if ( column > 0 ) {
                    canvas.drawLine( rowLeft, rowTop, rowRight, rowTop, dividerPaint );
                }
                // Switched to LEFT for the row label and set back to CENTER right after, because
                // horizontal layout and later calls rely on centred text.
                labelPaint.setTextAlign( Paint.Align.LEFT );
                labelPaint.setTextSize( unit * 0.36f );
                final float textAlpha = 0.5f + alpha * 0.5f;
                labelPaint.setColor( withAlpha( labelColor, textAlpha ) );
                // With a minimum known, the FPS row reads, for example, FPS · MÍN 30.
                final String rowLabel = item == 0 && hudStats.minFps >= 0.0f
                        ? "FPS · " + getItemLabel( item, hudStats ) : HUD_LABELS[ item ];
                canvas.drawText( rowLabel, rowLeft, rowTop + verticalItemHeight * 0.5f,
                        labelPaint );
                labelPaint.setTextAlign( Paint.Align.CENTER );
                valuePaint.setTextAlign( Paint.Align.RIGHT );
                valuePaint.setTextSize( unit * 0.62f );
                valuePaint.setColor( withAlpha( item == 0 ? accentColor : 0xFFF6F5F3,
                        textAlpha ) );
                canvas.drawText( formatValue( item, hudStats ), rowRight, rowTop
                        + verticalItemHeight * 0.56f, valuePaint );
                valuePaint.setTextAlign( Paint.Align.CENTER );
                if ( barValue >= 0.0f ) {
                    final float barHeight = unit * 0.08f;
                    final float barTop = rowTop + verticalItemHeight * 0.78f;
                    barRect.set( rowLeft, barTop, rowRight, barTop + barHeight );
                    canvas.drawRoundRect( barRect, barHeight, barHeight, barBgPaint );
                    barFillPaint.setColor( withAlpha( accentColor, 0.4f + alpha * 0.6f ) );
                    // The fill spans the full row width at 1 and at least 3% of it at low or zero
                    // readings.
                    barRect.set( rowLeft, barTop, rowLeft + ( rowRight - rowLeft )
                            * clamp( barValue, 0.03f, 1.0f ), barTop + barHeight );
                    canvas.drawRoundRect( barRect, barHeight, barHeight, barFillPaint );
                }
            }
            column++;
        }
    }
}
