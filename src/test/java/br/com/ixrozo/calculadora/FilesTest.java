package br.com.ixrozo.calculadora;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.Test;

public class FilesTest extends HostTest {
    private static Path file(String suffix, byte[] bytes) throws Exception {
        Path file = Files.createTempFile("picked", suffix);
        file.toFile().deleteOnExit();
        return Files.write(file, bytes);
    }

    @Test public void personaImageGivesTheImageAsDataUrl() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};
        see(steps("requestPersonaImage [\"persona-1\"]", "requestPersonaImage [\"persona-2\"]"), "image/*", "\"request\":\"persona-2\"", "Aguarde a operação atual terminar.");
        see(host.step("pick " + file(".png", png)), "\"request\":\"persona-1\"", "data:image\\/png;base64," + Base64.getEncoder().encodeToString(png));
        see(steps("requestPersonaImage [\"persona-3\"]", "pick " + file(".jpg", new byte[] {(byte) 0xff, (byte) 0xd8})), "data:image\\/jpeg;base64,\\/9g=");
        see(steps("requestPersonaImage [\"persona-4\"]", "pick " + file(".txt", new byte[] {'a'})), "\"error\":\"Escolha uma imagem");
        String cancelled = steps("requestPersonaImage [\"persona-5\"]", "cancel");
        see(cancelled, "\"request\":\"persona-5\"");
        miss(cancelled, "error", "data:");
    }

    @Test public void backupSaveWritesTheJsonToTheChosenFile() throws Exception {
        Path target = file(".json", new byte[0]);
        see(host.step("saveBackup [\"{\\\"a\\\":1}\",\"meu backup\"]"), "returned true", "CREATE_DOCUMENT", "TITLE=meu-backup.json");
        see(host.step("pick " + target), "\"ok\":true");
        assertEquals("{\"a\":1}", Files.readString(target));
        assertEquals("returned false\n", host.step("saveBackup [\"nada\",\"b\"]"));
        see(steps("saveBackup [\"{}\",\"b\"]", "cancel"), "\"ok\":false,\"message\":\"Salvamento cancelado.\"");
    }

    @Test public void backupImportGivesTheTextOfAJsonFileOnly() throws Exception {
        see(steps("requestImportBackup", "pick " + file(".json", "{\"a\":2}".getBytes())), "event \"atrio-backup-import\"", "{\\\"a\\\":2}");
        see(steps("requestImportBackup", "pick " + file(".json", "nada".getBytes())), "atrio-backup-result", "\"ok\":false");
        byte[] big = new byte[10 * 1024 * 1024 + 2];
        java.util.Arrays.fill(big, (byte) ' ');
        big[0] = '{';
        big[big.length - 1] = '}';
        see(steps("requestImportBackup", "pick " + file(".json", big)), "atrio-backup-result", "\"ok\":false");
    }

    @Test public void pdfSaveWritesTheDecodedBytes() throws Exception {
        Path target = file(".pdf", new byte[0]);
        see(host.step("savePdf [\"JVBERi0xLjQK\",\"relatorio\"]"), "returned true", "type=application/pdf", "TITLE=relatorio.pdf");
        see(host.step("pick " + target), "PDF salvo no local escolhido.");
        assertArrayEquals("%PDF-1.4\n".getBytes(), Files.readAllBytes(target));
        assertEquals("returned false\n", host.step("savePdf [\"aGVsbG8K\",\"r\"]"));
    }

    @Test public void printHandsTheReportToThePrintServiceOrPointsToThePdf() throws Exception {
        see(host.step("printReport"), "print job Relatório Átrio ISO_A4");
        see(steps("printer off", "printReport"), "Use Baixar PDF.");
    }
}
